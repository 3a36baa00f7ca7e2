/*
 * Single Room database holding the five entity tables, with custom column types mapped by
 * Converters. getInstance builds one shared instance on first use, and each repository reaches its
 * DAO through it.
 */
package com.calvivex.log.model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {Diary.class, Transaction.class, Todo.class, Goal.class, Achievement.class},
        version = 9, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "calvivex_log.db";
    // Volatile, so the double-checked locking in getInstance hands other threads a fully built
    // instance.
    private static volatile AppDatabase instance;

    public abstract DiaryDao diaryDao();

    public abstract TransactionDao transactionDao();

    public abstract TodoDao todoDao();

    public abstract GoalDao goalDao();

    public abstract AchievementDao achievementDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Using the application context keeps the database from holding on to an
                    // activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
