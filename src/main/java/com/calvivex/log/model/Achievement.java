/*
 * Room entity for the achievements table; its Date columns go through the type converters
 * registered on AppDatabase. Room builds rows through the no-argument constructor and the setters,
 * while the five-argument constructor creates an achievement that is already earned.
 */
package com.calvivex.log.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * 成就；iconPath 是 drawable 资源名
 */
@Entity(tableName = "achievements")
public class Achievement {
    /**
     * Zero until Room assigns a generated key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String name;
    private String description;
    private String type;
    /**
     * Point value; this class does not restrict it to positive numbers.
     */
    private int points;
    private boolean unlocked;
    private Date createdAt;
    private Date unlockedAt;
    /**
     * Progress counts toward maxProgress; nothing in this class keeps it between 0 and
     * maxProgress.
     */
    private int progress;
    private int maxProgress;
    private String iconPath;

    /**
     * Used by Room, which then fills every column through the setters.
     */
    public Achievement() {
    }

    /**
     * 在 date 时获得的成就
     */
    @Ignore
    public Achievement(String name, String description, int points, Date date, String type) {
        this.name = name;
        this.description = description;
        this.points = points;
        this.type = type;
        this.createdAt = date;
        this.unlockedAt = date;
        // Created unlocked and complete: progress and maxProgress are both 1, and createdAt and
        // unlockedAt refer to the same Date object passed in.
        this.unlocked = true;
        this.progress = 1;
        this.maxProgress = 1;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getPoints() { return points; }
    public void setPoints(int points) { this.points = points; }
    public boolean isUnlocked() { return unlocked; }
    public void setUnlocked(boolean unlocked) { this.unlocked = unlocked; }
    public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
    public Date getUnlockedAt() { return unlockedAt; }
    public void setUnlockedAt(Date unlockedAt) { this.unlockedAt = unlockedAt; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getMaxProgress() { return maxProgress; }
    public void setMaxProgress(int maxProgress) { this.maxProgress = maxProgress; }
    public String getIconPath() { return iconPath; }
    public void setIconPath(String iconPath) { this.iconPath = iconPath; }
}
