/*
 * Room data-access interface for the diaries table. The class-level TypeConverters binds Date
 * parameters as epoch-millisecond longs. LiveData queries re-emit on table changes, while list and
 * count returns block the caller. Most lists run newest first.
 */
package com.calvivex.log.model;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.TypeConverters;
import androidx.room.Update;

import java.util.Date;
import java.util.List;

@Dao
@TypeConverters({Converters.class})
public interface DiaryDao {
    @Insert
    void insert(Diary diary);

    @Update
    void update(Diary diary);

    @Delete
    void delete(Diary diary);

    @Query("SELECT * FROM diaries ORDER BY date DESC")
    LiveData<List<Diary>> getAllDiaries();

    @Query("SELECT * FROM diaries ORDER BY date DESC")
    List<Diary> getAllDiariesSync();

    @Query("SELECT * FROM diaries WHERE id = :id")
    LiveData<Diary> getDiaryById(long id);

    // BETWEEN includes both ends and compares milliseconds, so a whole day needs an endDate at its
    // last millisecond, not its next midnight.
    @Query("SELECT * FROM diaries WHERE date BETWEEN :startDate AND :endDate ORDER BY date DESC")
    LiveData<List<Diary>> getDiariesByDate(Date startDate, Date endDate);

    // Overload chosen by argument count. It matches only diaries whose stored timestamp equals the
    // given Date to the millisecond.
    @Query("SELECT * FROM diaries WHERE date = :date ORDER BY date")
    LiveData<List<Diary>> getDiariesByDate(Date date);

    // Same query as the two-argument getDiariesByDate, kept under a separate name.
    @Query("SELECT * FROM diaries WHERE date BETWEEN :startDate AND :endDate ORDER BY date DESC")
    LiveData<List<Diary>> getDiariesBetweenDates(Date startDate, Date endDate);

    // Blocking copy of the range query; must run off the main thread.
    @Query("SELECT * FROM diaries WHERE date BETWEEN :startDate AND :endDate ORDER BY date DESC")
    List<Diary> getDiariesBetweenDatesList(Date startDate, Date endDate);

    // Identical blocking query to the one above under another name.
    @Query("SELECT * FROM diaries WHERE date BETWEEN :startDate AND :endDate ORDER BY date DESC")
    List<Diary> getDiariesBetweenDatesSync(Date startDate, Date endDate);

    @Query("SELECT * FROM diaries WHERE mood = :mood ORDER BY date DESC")
    LiveData<List<Diary>> getDiariesByMood(String mood);

    @Query("SELECT * FROM diaries WHERE weather = :weather ORDER BY date DESC")
    LiveData<List<Diary>> getDiariesByWeather(String weather);

    // Blocking count of all diaries.
    @Query("SELECT COUNT(*) FROM diaries")
    int getDiaryCount();

    // Counts with the same inclusive, millisecond bounds as the range queries.
    @Query("SELECT COUNT(*) FROM diaries WHERE date BETWEEN :startDate AND :endDate")
    int getDiaryCountInRange(Date startDate, Date endDate);
}
