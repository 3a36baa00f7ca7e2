/*
 * Passes goal reads straight to GoalDao as LiveData and runs inserts, updates and deletes on a
 * background executor. Callers on the main thread therefore never block on a write.
 */
package com.calvivex.log.model;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoalRepository {
    private final GoalDao goalDao;
    private final ExecutorService executorService;

    public GoalRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        goalDao = db.goalDao();
        // One worker thread, so writes run one at a time in the order they were submitted.
        executorService = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<Goal>> getAllGoals() {
        return goalDao.getAllGoals();
    }

    public LiveData<List<Goal>> getActiveGoals() {
        return goalDao.getActiveGoals();
    }

    public LiveData<List<Goal>> getCompletedGoals() {
        return goalDao.getCompletedGoals();
    }

    public LiveData<Goal> getGoalById(long id) {
        return goalDao.getGoalById(id);
    }

    public void insert(Goal goal) {
        // No callback: the change becomes visible only when the LiveData queries emit again.
        executorService.execute(() -> goalDao.insert(goal));
    }

    public void update(Goal goal) {
        executorService.execute(() -> goalDao.update(goal));
    }

    public void delete(Goal goal) {
        executorService.execute(() -> goalDao.delete(goal));
    }
}
