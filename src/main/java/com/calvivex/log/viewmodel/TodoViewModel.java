package com.calvivex.log.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvivex.log.model.Todo;
import com.calvivex.log.model.TodoRepository;

import java.util.List;

/**
 * 待办事项ViewModel
 * 管理待办事项相关的数据和UI交互
 */
public class TodoViewModel extends AndroidViewModel {
    
    private final TodoRepository repository;
    private final LiveData<List<Todo>> allTodos;
    private final LiveData<List<Todo>> uncompletedTodos;
    private final LiveData<List<Todo>> completedTodos;
    private final LiveData<Integer> uncompletedTodoCount;
    /**
     * Starts without a value, so observers see nothing until the first write reports back.
     */
    private final MutableLiveData<Boolean> operationStatus = new MutableLiveData<>();
    
    /**
     * 构造函数
     * @param application 应用程序实例
     */
    public TodoViewModel(Application application) {
        super(application);
        repository = new TodoRepository(application);
        allTodos = repository.getAllTodos();
        uncompletedTodos = repository.getUncompletedTodos();
        completedTodos = repository.getCompletedTodos();
        uncompletedTodoCount = repository.getUncompletedTodoCount();
    }
    
    /**
     * 获取所有待办事项
     * @return LiveData对象，包含待办事项列表
     */
    public LiveData<List<Todo>> getAllTodos() {
        return allTodos;
    }
    
    /**
     * 获取所有未完成的待办事项
     * @return LiveData对象，包含未完成的待办事项列表
     */
    public LiveData<List<Todo>> getUncompletedTodos() {
        return uncompletedTodos;
    }
    
    /**
     * 获取所有已完成的待办事项
     * @return LiveData对象，包含已完成的待办事项列表
     */
    public LiveData<List<Todo>> getCompletedTodos() {
        return completedTodos;
    }
    
    /**
     * 获取未完成待办事项的数量
     * @return LiveData对象，包含未完成待办事项的数量
     */
    public LiveData<Integer> getUncompletedTodoCount() {
        return uncompletedTodoCount;
    }
    
    /**
     * 根据ID获取待办事项
     * @param id 待办事项ID
     * @return LiveData对象，包含指定ID的待办事项
     */
    public LiveData<Todo> getTodoById(long id) {
        // Unlike the list getters, this asks the repository for a new LiveData on every call.
        return repository.getTodoById(id);
    }
    
    /**
     * 插入待办事项
     * @param todo 待办事项对象
     */
    public void insert(Todo todo) {
        // The status is set only when the repository invokes the callback, not when this method
        // returns.
        repository.insert(todo, success -> operationStatus.setValue(success));
    }
    
    /**
     * 更新待办事项
     * @param todo 待办事项对象
     */
    public void update(Todo todo) {
        repository.update(todo, success -> operationStatus.setValue(success));
    }
    
    /**
     * 删除待办事项
     * @param todo 待办事项对象
     */
    public void delete(Todo todo) {
        repository.delete(todo, success -> operationStatus.setValue(success));
    }
    
    /**
     * 更新待办事项的完成状态
     * @param id 待办事项ID
     * @param isCompleted 是否完成
     */
    public void updateCompletedStatus(long id, boolean isCompleted) {
        repository.updateCompletedStatus(id, isCompleted, success -> {
            operationStatus.setValue(success);
        });
    }
    
    /**
     * 获取操作状态
     * @return LiveData对象，包含操作是否成功的状态
     */
    public LiveData<Boolean> getOperationStatus() {
        return operationStatus;
    }
}
