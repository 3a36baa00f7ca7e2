/*
 * The query text drives a switchMap: each new value calls loadDiaries, and its result replaces the
 * previous source of diaries. getAllDiaries and searchDiaries set the text and hand back that same
 * LiveData. refreshDiaries re-sets the current text, and writes pass straight to the repository.
 */
package com.calvivex.log.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.calvivex.log.model.Diary;
import com.calvivex.log.model.DiaryRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * 日记ViewModel
 * The list and the search share one LiveData, so whichever was asked for last is what every
 * observer sees.
 */
public class DiaryViewModel extends AndroidViewModel {

    private final DiaryRepository repository;
    /**
     * Starts as "" so an observer gets the full list before any call; every setter must run on the
     * main thread.
     */
    private final MutableLiveData<String> query = new MutableLiveData<>("");
    private final LiveData<List<Diary>> diaries;

    public DiaryViewModel(Application application) {
        super(application);
        repository = new DiaryRepository(application);
        diaries = Transformations.switchMap(query, this::loadDiaries);
    }

    private LiveData<List<Diary>> loadDiaries(String text) {
        // Only blankness is judged after trimming; a non-blank query is matched untrimmed, so " 春"
        // needs the leading space in the text.
        if (text.trim().isEmpty()) {
            return repository.getAllDiaries();
        }
        // 标题、内容或日期文本包含关键字
        return Transformations.map(repository.getAllDiaries(), all -> {
            List<Diary> matches = new ArrayList<>();
            for (Diary diary : all) {
                if (contains(diary.getTitle(), text) || contains(diary.getContent(), text)
                        || diary.getDateString().contains(text)) {
                    matches.add(diary);
                }
            }
            return matches;
        });
    }

    private static boolean contains(String value, String text) {
        return value != null && value.contains(text);
    }

    /**
     * 所有日记
     */
    public LiveData<List<Diary>> getAllDiaries() {
        query.setValue("");
        return diaries;
    }

    /**
     * 重新查询当前列表
     */
    public void refreshDiaries() {
        // Setting the same value still reaches switchMap, which runs loadDiaries again for the
        // current text; text must never be null, as loadDiaries trims it.
        query.setValue(query.getValue());
    }

    public LiveData<List<Diary>> searchDiaries(String text) {
        query.setValue(text);
        return diaries;
    }

    public LiveData<Diary> getDiaryById(long id) {
        return repository.getDiaryById(id);
    }

    public void insert(Diary diary) {
        repository.insert(diary);
    }

    public void update(Diary diary) {
        repository.update(diary);
    }

    public void delete(Diary diary) {
        repository.delete(diary);
    }
}
