package com.calvivex.log.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvivex.log.model.Transaction;
import com.calvivex.log.model.TransactionRepository;

import java.util.Date;
import java.util.List;

/**
 * 流水ViewModel
 * 作为UI和Repository之间的桥梁
 */
public class TransactionViewModel extends AndroidViewModel {
    
    private final TransactionRepository repository;
    private final LiveData<List<Transaction>> allTransactions;
    /**
     * This flag only ever receives true. It tells observers that a write was handed to the
     * repository, not that the write finished or succeeded.
     */
    private final MutableLiveData<Boolean> operationStatus = new MutableLiveData<>();
    
    /**
     * 构造函数
     * @param application 应用程序实例
     */
    public TransactionViewModel(Application application) {
        super(application);
        repository = new TransactionRepository(application);
        // Fetched once in the constructor and shared by every caller. The filtered getters below
        // return a new LiveData on each call.
        allTransactions = repository.getAllTransactions();
    }
    
    /**
     * 获取所有流水
     * @return LiveData对象，包含流水列表
     */
    public LiveData<List<Transaction>> getAllTransactions() {
        return allTransactions;
    }
    
    /**
     * 根据ID获取流水
     * @param id 流水ID
     * @return LiveData对象，包含指定ID的流水
     */
    public LiveData<Transaction> getTransactionById(long id) {
        return repository.getTransactionById(id);
    }
    
    /**
     * 获取指定日期的流水
     * @param date 日期
     * @return LiveData对象，包含指定日期的流水列表
     */
    public LiveData<List<Transaction>> getTransactionsByDate(Date date) {
        return repository.getTransactionsByDate(date);
    }
    
    /**
     * 获取指定时间段内的流水
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return LiveData对象，包含指定时间段内的流水列表
     */
    public LiveData<List<Transaction>> getTransactionsBetweenDates(Date startDate, Date endDate) {
        return repository.getTransactionsBetweenDates(startDate, endDate);
    }
    
    /**
     * 获取指定分类的流水
     * @param category 流水分类
     * @return LiveData对象，包含指定分类的流水列表
     */
    public LiveData<List<Transaction>> getTransactionsByCategory(String category) {
        return repository.getTransactionsByCategory(category);
    }
    
    /**
     * 获取收入或支出的流水
     * @param isIncome 是否为收入
     * @return LiveData对象，包含收入或支出的流水列表
     */
    public LiveData<List<Transaction>> getTransactionsByType(boolean isIncome) {
        return repository.getTransactionsByType(isIncome);
    }
    
    /**
     * 插入流水
     * @param transaction 流水对象
     */
    public void insert(Transaction transaction) {
        // The status is set right after the call returns, so it can arrive before the insert has
        // actually been stored.
        repository.insert(transaction);
        operationStatus.setValue(true);
    }
    
    /**
     * 更新流水
     * @param transaction 流水对象
     */
    public void update(Transaction transaction) {
        // As with insert, true is posted without waiting for the repository's result.
        repository.update(transaction);
        operationStatus.setValue(true);
    }
    
    /**
     * 删除流水
     * @param transaction 流水对象
     */
    public void delete(Transaction transaction) {
        // As with insert, true is posted without waiting for the repository's result.
        repository.delete(transaction);
        operationStatus.setValue(true);
    }
    
    /**
     * 获取操作状态
     * @return LiveData对象，包含操作是否成功的状态
     */
    public LiveData<Boolean> getOperationStatus() {
        return operationStatus;
    }
    
    /**
     * 获取指定时间段内的总收入
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param callback 回调，用于返回查询结果
     */
    public void getTotalIncomeBetweenDates(Date startDate, Date endDate, TransactionRepository.TransactionAmountCallback callback) {
        // The callback passes straight through to the repository, and its thread is whatever the
        // repository uses. Callers that touch UI or call setValue must make sure they are on the
        // main thread.
        repository.getTotalIncomeBetweenDates(startDate, endDate, callback);
    }
    
    /**
     * 获取指定时间段内的总支出
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param callback 回调，用于返回查询结果
     */
    public void getTotalExpenseBetweenDates(Date startDate, Date endDate, TransactionRepository.TransactionAmountCallback callback) {
        repository.getTotalExpenseBetweenDates(startDate, endDate, callback);
    }
    
    /**
     * 获取流水总数
     * @param callback 回调，用于返回查询结果
     */
    public void getTransactionCount(TransactionRepository.TransactionCountCallback callback) {
        // The callback passes straight through to the repository, and this ViewModel keeps no copy
        // of the count.
        repository.getTransactionCount(callback);
    }
}
