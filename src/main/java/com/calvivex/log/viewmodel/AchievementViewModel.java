/*
 * checkAchievements queues one job on the single-thread executor. That job reads the diary and
 * transaction counts once, then passes each DEFINITIONS row with its matching count to
 * updateAchievement. updateAchievement looks the row up by name and inserts it if it is missing.
 * It writes the row only when progress or unlock state changed, and posts each fresh unlock to the
 * main thread. allAchievements is the DAO's list, obtained once in the constructor and returned as
 * is.
 */
package com.calvivex.log.viewmodel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvivex.log.model.Achievement;
import com.calvivex.log.model.AchievementDao;
import com.calvivex.log.model.AppDatabase;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 成就ViewModel
 * Keeps the diary and finance achievements in the table, with their progress taken from the
 * diary and transaction counts. Checks run one at a time on one thread, so two checks never
 * store the same achievement twice.
 */
public class AchievementViewModel extends AndroidViewModel {

    // 名称、描述、类型、目标数量、图标
    private static final Object[][] DEFINITIONS = {
            {"日记新手", "写下第一篇日记", "diary", 1, "badge_diary_1"},
            {"日记达人", "累计写下10篇日记", "diary", 10, "badge_diary_2"},
            {"日记作家", "累计写下50篇日记", "diary", 50, "badge_diary_3"},
            {"日记大师", "累计写下100篇日记", "diary", 100, "badge_diary_4"},
            {"记账新手", "记下第一笔账", "finance", 1, "badge_finance_1"},
            {"记账达人", "累计记账30笔", "finance", 30, "badge_finance_2"},
            {"财务能手", "累计记账100笔", "finance", 100, "badge_finance_3"},
            {"财务大师", "累计记账500笔", "finance", 500, "badge_finance_4"},
    };

    private final AppDatabase database;
    private final AchievementDao achievementDao;
    private final LiveData<List<Achievement>> allAchievements;
    private final MutableLiveData<Achievement> unlockEvent = new MutableLiveData<>();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler: LiveData.setValue may only be called on the main thread, and
     * updateAchievement runs on the executor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AchievementViewModel(Application application) {
        super(application);
        database = AppDatabase.getInstance(application);
        achievementDao = database.achievementDao();
        allAchievements = achievementDao.getAllAchievements();
    }

    public LiveData<List<Achievement>> getAllAchievements() {
        return allAchievements;
    }

    /**
     * 每个新解锁的成就发出一次
     */
    public LiveData<Achievement> getUnlockEvent() {
        return unlockEvent;
    }

    public void checkAchievements() {
        executorService.execute(() -> {
            int diaryCount = database.diaryDao().getDiaryCount();
            int transactionCount = database.transactionDao().getTransactionCount();
            for (Object[] definition : DEFINITIONS) {
                // Any type other than "diary" takes the transaction count, so the four "finance"
                // rows follow transactions; e.g. 12 transactions give 记账达人 progress 12 of 30.
                int count = "diary".equals(definition[2]) ? diaryCount : transactionCount;
                updateAchievement(definition, count);
            }
        });
    }

    private void updateAchievement(Object[] definition, int count) {
        String name = (String) definition[0];
        int maxProgress = (Integer) definition[3];
        // The name is the lookup key: a row whose name is not in DEFINITIONS is never touched, and
        // renaming a definition makes a new row.
        Achievement achievement = achievementDao.getAchievementByName(name);
        boolean isNew = achievement == null;
        if (isNew) {
            achievement = new Achievement();
            achievement.setName(name);
            achievement.setDescription((String) definition[1]);
            achievement.setType((String) definition[2]);
            achievement.setMaxProgress(maxProgress);
            achievement.setIconPath((String) definition[4]);
            achievement.setCreatedAt(new Date());
        }
        // Progress stops at the target: 120 diaries against 日记大师's 100 store 100.
        int progress = Math.min(count, maxProgress);
        // An unlock happens once. After it, a count that falls below the target lowers progress
        // but never clears isUnlocked; e.g. deleting the only diary moves 日记新手 from 1 to 0 and
        // writes that, still unlocked.
        boolean unlockedNow = !achievement.isUnlocked() && count >= maxProgress;
        if (!isNew && !unlockedNow && achievement.getProgress() == progress) {
            // Unchanged: no write, so the list is not queried again for nothing.
            return;
        }
        achievement.setProgress(progress);
        if (unlockedNow) {
            achievement.setUnlocked(true);
            achievement.setUnlockedAt(new Date());
        }
        if (isNew) {
            achievementDao.insert(achievement);
        } else {
            achievementDao.update(achievement);
        }
        if (unlockedNow) {
            // setValue on the main thread, one event each: postValue would merge two unlocks.
            Achievement unlocked = achievement;
            // achievement is reassigned above, so the lambda needs this effectively final copy.
            mainHandler.post(() -> unlockEvent.setValue(unlocked));
        }
    }
}
