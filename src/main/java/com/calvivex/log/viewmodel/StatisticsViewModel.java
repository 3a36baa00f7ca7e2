/*
 * Keeps period totals of income and expense, plus per-category sums, as LiveData that
 * calculateStatistics refreshes from three separate TransactionRepository queries, each callback
 * setting its own holder. Before the first calculation the totals read 0.0 and the maps are empty.
 */
package com.calvivex.log.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvivex.log.model.Transaction;
import com.calvivex.log.model.TransactionRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统计数据ViewModel
 * 管理各种统计数据的计算和存储
 */
public class StatisticsViewModel extends AndroidViewModel {
    
    private final TransactionRepository repository;
    
    // 收支统计
    private final MutableLiveData<Double> totalIncome = new MutableLiveData<>(0.0);
    private final MutableLiveData<Double> totalExpense = new MutableLiveData<>(0.0);
    
    // 分类支出统计
    private final MutableLiveData<Map<String, Double>> categoryExpenses = new MutableLiveData<>(new HashMap<>());
    
    // 分类收入统计
    private final MutableLiveData<Map<String, Double>> categoryIncomes = new MutableLiveData<>(new HashMap<>());
    
    public StatisticsViewModel(Application application) {
        super(application);
        repository = new TransactionRepository(application);
    }
    
    /**
     * 获取指定时间段内的所有流水
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 流水列表
     */
    public LiveData<List<Transaction>> getTransactionsBetweenDates(Date startDate, Date endDate) {
        // Passes straight through to the repository and does not touch the summary holders.
        return repository.getTransactionsBetweenDates(startDate, endDate);
    }
    
    /**
     * 获取总收入
     */
    public LiveData<Double> getTotalIncome() {
        return totalIncome;
    }
    
    /**
     * 获取总支出
     */
    public LiveData<Double> getTotalExpense() {
        return totalExpense;
    }
    
    /**
     * 获取分类支出
     */
    public LiveData<Map<String, Double>> getCategoryExpenses() {
        return categoryExpenses;
    }
    
    /**
     * 获取分类收入
     */
    public LiveData<Map<String, Double>> getCategoryIncomes() {
        return categoryIncomes;
    }
    
    /**
     * 计算指定时间段内的收支统计
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    public void calculateStatistics(Date startDate, Date endDate) {
        // 计算总收入
        repository.getTotalIncomeBetweenDates(startDate, endDate, income -> totalIncome.setValue(income));
        
        // 计算总支出
        repository.getTotalExpenseBetweenDates(startDate, endDate, expense -> totalExpense.setValue(expense));
        
        // 计算分类统计
        repository.getTransactionsBetweenDatesAsList(startDate, endDate, transactions -> {
            // New maps are built on each run, so a category with no transactions in the new period
            // drops out instead of keeping an old sum.
            Map<String, Double> expenses = new HashMap<>();
            Map<String, Double> incomes = new HashMap<>();
            
            // Amounts are summed per category: expenses of 20 and 15 under one category plus an
            // income of 100 under another give an expense map holding 35 for the first and an
            // income map holding 100 for the second.
            for (Transaction transaction : transactions) {
                String category = transaction.getCategory();
                double amount = transaction.getAmount();
                
                // Any transaction that is not income is counted as an expense.
                if (transaction.isIncome()) {
                    // 收入
                    if (incomes.containsKey(category)) {
                        incomes.put(category, incomes.get(category) + amount);
                    } else {
                        incomes.put(category, amount);
                    }
                } else {
                    // 支出
                    if (expenses.containsKey(category)) {
                        expenses.put(category, expenses.get(category) + amount);
                    } else {
                        expenses.put(category, amount);
                    }
                }
            }
            
            // The incomes map is set before the expenses map, so an observer of both may briefly
            // see new incomes alongside the previous expenses.
            categoryIncomes.setValue(incomes);
            categoryExpenses.setValue(expenses);
        });
    }
}
