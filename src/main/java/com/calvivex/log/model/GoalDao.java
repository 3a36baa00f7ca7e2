/*
 * Room data-access interface for the goals table. It covers insert, update and delete by entity or
 * id, and LiveData lists of all, active or completed goals, each with its own sort order.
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
public interface GoalDao {
    @Insert
    long insert(Goal goal);

    @Update
    void update(Goal goal);

    @Delete
    void delete(Goal goal);

    /**
     * The CASE sorts incomplete goals (completed = 0) before completed ones, each group by nearest
     * deadline. SQLite places null deadlines first within a group.
     */
    @Query("SELECT * FROM goals ORDER BY CASE WHEN completed = 0 THEN 0 ELSE 1 END, deadline ASC")
    LiveData<List<Goal>> getAllGoals();

    @Query("SELECT * FROM goals WHERE completed = 0 ORDER BY deadline ASC")
    LiveData<List<Goal>> getActiveGoals();

    /**
     * Most recently completed goals come first.
     */
    @Query("SELECT * FROM goals WHERE completed = 1 ORDER BY completedDate DESC")
    LiveData<List<Goal>> getCompletedGoals();

    @Query("SELECT * FROM goals WHERE id = :goalId")
    LiveData<Goal> getGoalById(long goalId);
    
    /**
     * Deletes by key without loading the entity; an unknown id deletes nothing.
     */
    @Query("DELETE FROM goals WHERE id = :goalId")
    void deleteById(long goalId);
}
