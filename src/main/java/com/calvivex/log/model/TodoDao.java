package com.calvivex.log.model;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TodoDao {
    @Insert
    long insert(Todo todo);

    @Update
    int update(Todo todo);

    @Delete
    int delete(Todo todo);

    @Query("UPDATE todos SET completed = :completed WHERE id = :id")
    int updateCompletedStatus(long id, boolean completed);

    /**
     * false (0) sorts before true (1), then the newest id comes first within each group.
     */
    @Query("SELECT * FROM todos ORDER BY completed, id DESC")
    LiveData<List<Todo>> getAllTodos();

    @Query("SELECT * FROM todos WHERE completed = 0 ORDER BY id DESC")
    LiveData<List<Todo>> getUncompletedTodos();

    @Query("SELECT * FROM todos WHERE completed = 1 ORDER BY id DESC")
    LiveData<List<Todo>> getCompletedTodos();

    @Query("SELECT COUNT(*) FROM todos WHERE completed = 0")
    LiveData<Integer> getUncompletedTodoCount();

    @Query("SELECT * FROM todos WHERE id = :id")
    LiveData<Todo> getTodoById(long id);
}
