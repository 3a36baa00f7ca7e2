/*
 * Room entity for one diary entry in the diaries table. When encrypted is true, content holds the
 * text produced by DiaryEncryptionUtil.encrypt, and checkPassword tests a password by trying to
 * decrypt that text. The media fields hold file paths, which hasImage and hasVideo treat as absent
 * when null or empty.
 */
package com.calvivex.log.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.calvivex.log.ui.fragments.DiaryFragment.DiaryEncryptionUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日记
 */
@Entity(tableName = "diaries")
public class Diary {
    /**
     * Zero until the first insert; AddDiaryActivity treats zero as an unsaved diary.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String title;
    private String content;
    private Date date;
    private String mood;
    private String weather;
    private String imagePath;
    private String videoPath;
    private boolean encrypted;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public String getMood() { return mood; }
    public void setMood(String mood) { this.mood = mood; }
    public String getWeather() { return weather; }
    public void setWeather(String weather) { this.weather = weather; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getVideoPath() { return videoPath; }
    public void setVideoPath(String videoPath) { this.videoPath = videoPath; }
    public boolean isEncrypted() { return encrypted; }
    public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }

    /**
     * 日期文本，如 2024年05月01日，DiaryFragment 的日期筛选按此格式搜索
     */
    public String getDateString() {
        // Builds a new formatter on each call with the default locale; a null date gives an empty
        // string rather than an exception.
        return date == null ? "" : new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(date);
    }

    public boolean hasImage() {
        // An empty string counts as no image, the same as null.
        return imagePath != null && !imagePath.isEmpty();
    }

    public boolean hasVideo() {
        return videoPath != null && !videoPath.isEmpty();
    }

    /**
     * 校验加密时设置的密码：密码本身不保存，只有它能解开加密的内容
     */
    public boolean checkPassword(String password) {
        // A successful decrypt means the password matches. Only IllegalArgumentException maps to
        // false, so any other exception from decrypt reaches the caller.
        try {
            DiaryEncryptionUtil.decrypt(content, password);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
