/*
 * Room data-access interface for the achievements table. LiveData queries re-emit whenever the
 * table changes. The plain return types (lists, single rows, counts, insert id) block the calling
 * thread, so callers such as AchievementRepository run them on a background executor.
 */
package com.calvivex.log.model;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AchievementDao {
    /**
     * unlocked DESC puts unlocked rows first, and createdAt then orders each group oldest first;
     * the two list variants below use the same order.
     */
    @Query("SELECT * FROM achievements ORDER BY unlocked DESC, createdAt")
    LiveData<List<Achievement>> getAllAchievements();

    @Query("SELECT * FROM achievements ORDER BY unlocked DESC, createdAt")
    List<Achievement> getAllAchievementsList();

    @Query("SELECT * FROM achievements WHERE id = :id")
    LiveData<Achievement> getAchievementById(long id);

    /**
     * Returns one row, or null when no achievement has that name.
     */
    @Query("SELECT * FROM achievements WHERE name = :name")
    Achievement getAchievementByName(String name);

    @Query("SELECT * FROM achievements WHERE type = :type")
    LiveData<List<Achievement>> getAchievementsByType(String type);

    @Query("SELECT * FROM achievements WHERE unlocked = 1 ORDER BY unlockedAt DESC")
    LiveData<List<Achievement>> getUnlockedAchievements();

    /**
     * Returns the row id SQLite assigned to the new achievement.
     */
    @Insert
    long insert(Achievement achievement);

    @Update
    void update(Achievement achievement);

    @Delete
    void delete(Achievement achievement);

    @Query("SELECT COUNT(*) FROM achievements WHERE unlocked = 1")
    int getUnlockedAchievementCount();
    
    @Query("SELECT COUNT(*) FROM achievements")
    int getTotalAchievementCount();
    
    @Query("SELECT * FROM achievements ORDER BY unlocked DESC, createdAt")
    List<Achievement> getAllAchievementsSync();
}
