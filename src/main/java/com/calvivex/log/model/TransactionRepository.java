/*
 * Facade over TransactionDao. LiveData reads pass straight through, and writes are posted to the
 * worker thread without a result. The totals, list and count queries run on that thread and hand
 * their result to a callback interface. getTransactionsByDate turns one instant into the bounds of
 * its calendar day before querying.
 */
package com.calvivex.log.model;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes and callback queries run on one background thread, in submission order; callbacks are
 * delivered on the main thread.
 */
public class TransactionRepository {
    private final TransactionDao transactionDao;
    /**
     * A single worker, so a total or count requested after an insert runs after that insert.
     */
    private final ExecutorService executorService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TransactionRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        transactionDao = db.transactionDao();
        executorService = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<Transaction>> getAllTransactions() {
        return transactionDao.getAllTransactions();
    }

    public LiveData<Transaction> getTransactionById(long id) {
        return transactionDao.getTransactionById(id);
    }

    /**
     * The transactions of the day that date falls on.
     */
    public LiveData<List<Transaction>> getTransactionsByDate(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // A GregorianCalendar built from year, month and day has its time set to 00:00:00.000 in
        // the default time zone.
        Calendar start = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        // Next midnight minus one millisecond. For 15:30 on day 14, start is day 14 at
        // 00:00:00.000 and end is day 14 at 23:59:59.999, so the inclusive BETWEEN leaves out day
        // 15.
        end.add(Calendar.MILLISECOND, -1);
        return transactionDao.getTransactionsBetweenDates(start.getTime(), end.getTime());
    }

    public LiveData<List<Transaction>> getTransactionsBetweenDates(Date startDate, Date endDate) {
        return transactionDao.getTransactionsBetweenDates(startDate, endDate);
    }

    public LiveData<List<Transaction>> getTransactionsByCategory(String category) {
        return transactionDao.getTransactionsByCategory(category);
    }

    public LiveData<List<Transaction>> getTransactionsByType(boolean isIncome) {
        return transactionDao.getTransactionsByType(isIncome);
    }

    public void insert(Transaction transaction) {
        // Fire and forget: observers of the LiveData queries see the new row once Room emits
        // again.
        executorService.execute(() -> transactionDao.insert(transaction));
    }

    public void update(Transaction transaction) {
        executorService.execute(() -> transactionDao.update(transaction));
    }

    public void delete(Transaction transaction) {
        executorService.execute(() -> transactionDao.delete(transaction));
    }

    /**
     * Both totals share getTotalBetweenDates and differ only in the income flag passed to the DAO.
     */
    public void getTotalIncomeBetweenDates(Date startDate, Date endDate, TransactionAmountCallback callback) {
        getTotalBetweenDates(true, startDate, endDate, callback);
    }

    public void getTotalExpenseBetweenDates(Date startDate, Date endDate, TransactionAmountCallback callback) {
        getTotalBetweenDates(false, startDate, endDate, callback);
    }

    private void getTotalBetweenDates(boolean income, Date startDate, Date endDate, TransactionAmountCallback callback) {
        executorService.execute(() -> {
            Double total = transactionDao.getTotalBetweenDates(income, startDate, endDate);
            // A null total becomes 0.0, so the callback always gets a plain number; a range with
            // no income reports 0.0.
            double amount = total == null ? 0.0 : total;
            // Only the result crosses to the main thread; the query itself has already run on the
            // worker.
            mainHandler.post(() -> callback.onAmountRetrieved(amount));
        });
    }

    public void getTransactionsBetweenDatesAsList(Date startDate, Date endDate, TransactionListCallback callback) {
        executorService.execute(() -> {
            List<Transaction> transactions = transactionDao.getTransactionsBetweenDatesSync(startDate, endDate);
            // The list is produced on the worker and posted unchanged to the callback on the main
            // thread.
            mainHandler.post(() -> callback.onListFetched(transactions));
        });
    }

    public void getTransactionCount(TransactionCountCallback callback) {
        executorService.execute(() -> {
            int count = transactionDao.getTransactionCount();
            mainHandler.post(() -> callback.onCountRetrieved(count));
        });
    }

    /**
     * Runs on the caller's thread, so callers must already be off the main thread.
     */
    public List<Transaction> getAllTransactionsSync() {
        return transactionDao.getAllTransactionsSync();
    }

    /**
     * Blocks like getAllTransactionsSync; both range ends are included.
     */
    public List<Transaction> getTransactionsBetweenDatesSync(Date startDate, Date endDate) {
        return transactionDao.getTransactionsBetweenDatesSync(startDate, endDate);
    }

    /**
     * Receives income or expense totals on the main thread.
     */
    public interface TransactionAmountCallback {
        void onAmountRetrieved(double amount);
    }

    public interface TransactionCountCallback {
        void onCountRetrieved(int count);
    }

    public interface TransactionListCallback {
        void onListFetched(List<Transaction> transactions);
    }
}
