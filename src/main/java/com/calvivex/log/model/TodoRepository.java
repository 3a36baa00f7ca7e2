package com.calvivex.log.model;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes run on one background thread; their callbacks are delivered on the main thread.
 */
public class TodoRepository {
    private final TodoDao todoDao;
    private final ExecutorService executorService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TodoRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        todoDao = db.todoDao();
        executorService = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<Todo>> getAllTodos() {
        return todoDao.getAllTodos();
    }

    public LiveData<List<Todo>> getUncompletedTodos() {
        return todoDao.getUncompletedTodos();
    }

    public LiveData<List<Todo>> getCompletedTodos() {
        return todoDao.getCompletedTodos();
    }

    public LiveData<Integer> getUncompletedTodoCount() {
        return todoDao.getUncompletedTodoCount();
    }

    public LiveData<Todo> getTodoById(long id) {
        return todoDao.getTodoById(id);
    }

    public void insert(Todo todo, OperationCallback callback) {
        // insert returns the new row id, and ids start at 1, so any successful insert reports
        // true.
        run(() -> todoDao.insert(todo) > 0, callback);
    }

    public void update(Todo todo, OperationCallback callback) {
        run(() -> todoDao.update(todo) > 0, callback);
    }

    public void delete(Todo todo, OperationCallback callback) {
        run(() -> todoDao.delete(todo) > 0, callback);
    }

    public void updateCompletedStatus(long id, boolean completed, OperationCallback callback) {
        run(() -> todoDao.updateCompletedStatus(id, completed) > 0, callback);
    }

    private void run(Callable<Boolean> operation, OperationCallback callback) {
        executorService.execute(() -> {
            boolean success;
            try {
                // Any exception from the DAO becomes false instead of escaping into the executor
                // thread.
                success = operation.call();
            } catch (Exception e) {
                success = false;
            }
            // Copied into a final local because the posted lambda cannot capture success, which is
            // assigned in two places.
            boolean result = success;
            // The callback must not be null. It runs on the main thread, so it may touch views.
            mainHandler.post(() -> callback.onComplete(result));
        });
    }

    public interface OperationCallback {
        void onComplete(boolean success);
    }
}
