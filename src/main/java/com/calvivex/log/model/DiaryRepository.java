/*
 * Gives screens one access point to diaries backed by DiaryDao. Reads return DAO LiveData
 * directly. Insert, update, delete and the count run on one single-thread executor in submission
 * order. The Sync methods block on the caller's own thread.
 */
package com.calvivex.log.model;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiaryRepository {
    private final DiaryDao diaryDao;
    private final ExecutorService executorService;
    private final LiveData<List<Diary>> allDiaries;

    public DiaryRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        diaryDao = db.diaryDao();
        // One worker thread, so queued writes never overlap and apply in call order.
        executorService = Executors.newSingleThreadExecutor();
        allDiaries = diaryDao.getAllDiaries();
    }

    /**
     * Each call returns a new LiveData from the DAO rather than the stored field.
     */
    public LiveData<List<Diary>> getAllDiaries() {
        return diaryDao.getAllDiaries();
    }

    public LiveData<Diary> getDiaryById(long id) {
        return diaryDao.getDiaryById(id);
    }

    /**
     * Exact-instant match; see the DAO query.
     */
    public LiveData<List<Diary>> getDiariesByDate(Date date) {
        return diaryDao.getDiariesByDate(date);
    }

    public LiveData<List<Diary>> getDiariesBetweenDates(Date startDate, Date endDate) {
        return diaryDao.getDiariesBetweenDates(startDate, endDate);
    }

    public LiveData<List<Diary>> getDiariesByMood(String mood) {
        return diaryDao.getDiariesByMood(mood);
    }

    public void insert(Diary diary) {
        executorService.execute(() -> diaryDao.insert(diary));
    }

    public void update(Diary diary) {
        executorService.execute(() -> diaryDao.update(diary));
    }

    public void delete(Diary diary) {
        executorService.execute(() -> diaryDao.delete(diary));
    }

    /**
     * The count is delivered on the executor thread, after all earlier queued writes.
     */
    public void getDiaryCount(DiaryCountCallback callback) {
        executorService.execute(() -> {
            int count = diaryDao.getDiaryCount();
            callback.onCountRetrieved(count);
        });
    }

    /**
     * Blocks the caller and skips the executor, so it may miss writes still queued.
     */
    public List<Diary> getAllDiariesSync() {
        return diaryDao.getAllDiariesSync();
    }

    /**
     * Inclusive on both bounds, to the millisecond; blocks the caller.
     */
    public List<Diary> getDiariesBetweenDatesSync(Date startDate, Date endDate) {
        return diaryDao.getDiariesBetweenDatesSync(startDate, endDate);
    }

    public interface DiaryCountCallback {
        void onCountRetrieved(int count);
    }
}
