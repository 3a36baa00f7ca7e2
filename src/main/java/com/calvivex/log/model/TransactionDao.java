/*
 * Room queries for the transactions table, all ordered newest first. The LiveData variants emit
 * again on each change, for the UI. The List, Double and int variants block, and are called from
 * TransactionRepository's worker thread or from its synchronous methods.
 */
package com.calvivex.log.model;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.Date;
import java.util.List;

@Dao
public interface TransactionDao {
    @Insert
    long insert(Transaction transaction);

    @Update
    void update(Transaction transaction);

    @Delete
    void delete(Transaction transaction);

    @Query("SELECT * FROM transactions ORDER BY date DESC")
    LiveData<List<Transaction>> getAllTransactions();

    /**
     * Returns the same rows as getAllTransactions, but at once; by default Room rejects such calls
     * on the main thread.
     */
    @Query("SELECT * FROM transactions ORDER BY date DESC")
    List<Transaction> getAllTransactionsSync();

    @Query("SELECT * FROM transactions WHERE id = :id")
    LiveData<Transaction> getTransactionById(long id);

    /**
     * BETWEEN includes both ends, so a day or month range ends at its last millisecond to leave
     * out the next period's midnight.
     */
    @Query("SELECT * FROM transactions WHERE date BETWEEN :startDate AND :endDate ORDER BY date DESC")
    LiveData<List<Transaction>> getTransactionsBetweenDates(Date startDate, Date endDate);

    @Query("SELECT * FROM transactions WHERE date BETWEEN :startDate AND :endDate ORDER BY date DESC")
    List<Transaction> getTransactionsBetweenDatesSync(Date startDate, Date endDate);

    @Query("SELECT * FROM transactions WHERE category = :category ORDER BY date DESC")
    LiveData<List<Transaction>> getTransactionsByCategory(String category);

    @Query("SELECT * FROM transactions WHERE income = :income ORDER BY date DESC")
    LiveData<List<Transaction>> getTransactionsByType(boolean income);

    // SUM gives NULL when no row matches.
    @Query("SELECT SUM(amount) FROM transactions WHERE income = :income AND date BETWEEN :startDate AND :endDate")
    Double getTotalBetweenDates(boolean income, Date startDate, Date endDate);

    /**
     * Counts every row, whatever its type.
     */
    @Query("SELECT COUNT(*) FROM transactions")
    int getTransactionCount();
}
