/*
 * Gives the rest of the app one access point to achievements backed by AchievementDao. Observable
 * reads pass straight through as LiveData. Writes, single lookups and counts are queued on one
 * single-thread executor, so they run one at a time in submission order. Results come back through
 * callback interfaces on that executor thread, not on the main thread.
 */
package com.calvivex.log.model;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AchievementRepository {
    private final AchievementDao achievementDao;
    private final LiveData<List<Achievement>> allAchievements;
    private final ExecutorService executorService;

    public AchievementRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        achievementDao = db.achievementDao();
        // Created once, so every caller of getAllAchievements observes the same LiveData.
        allAchievements = achievementDao.getAllAchievements();
        // A single worker means an insert followed by an update runs in that order and never
        // concurrently.
        executorService = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<Achievement>> getAllAchievements() {
        return allAchievements;
    }

    public void getAllAchievementsAsList(AchievementListCallback callback) {
        executorService.execute(() -> {
            List<Achievement> achievements = achievementDao.getAllAchievementsList();
            // Runs on the executor thread; a callback that touches views must post to the main
            // thread itself.
            callback.onListFetched(achievements);
        });
    }

    public void getAchievementByName(String name, AchievementCallback callback) {
        executorService.execute(() -> {
            Achievement achievement = achievementDao.getAchievementByName(name);
            // May pass null when no achievement has that name.
            callback.onAchievementFetched(achievement);
        });
    }

    public LiveData<List<Achievement>> getAchievementsByType(String type) {
        return achievementDao.getAchievementsByType(type);
    }

    public LiveData<List<Achievement>> getUnlockedAchievements() {
        return achievementDao.getUnlockedAchievements();
    }

    public void insert(Achievement achievement) {
        executorService.execute(() -> achievementDao.insert(achievement));
    }

    public void update(Achievement achievement) {
        executorService.execute(() -> achievementDao.update(achievement));
    }

    public void delete(Achievement achievement) {
        executorService.execute(() -> achievementDao.delete(achievement));
    }

    /**
     * Delivers the number of unlocked achievements once, from the executor thread.
     */
    public void getUnlockedAchievementCount(AchievementCountCallback callback) {
        executorService.execute(() -> {
            int count = achievementDao.getUnlockedAchievementCount();
            callback.onCountRetrieved(count);
        });
    }

    public void getTotalAchievementCount(AchievementCountCallback callback) {
        executorService.execute(() -> {
            int count = achievementDao.getTotalAchievementCount();
            callback.onCountRetrieved(count);
        });
    }
    
    /**
     * 同步获取所有成就
     * 注意：此方法应在后台线程调用
     * @return 所有成就列表
     */
    public List<Achievement> getAllAchievementsSync() {
        // Runs on the caller's thread, bypassing the executor, so writes still waiting in the
        // queue are not yet visible to it.
        return achievementDao.getAllAchievementsSync();
    }

    public interface AchievementCountCallback {
        void onCountRetrieved(int count);
    }

    public interface AchievementCallback {
        void onAchievementFetched(Achievement achievement);
    }

    public interface AchievementListCallback {
        void onListFetched(List<Achievement> achievements);
    }
}
