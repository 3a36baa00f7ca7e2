/*
 * Room entity for a goal with daily check-ins. Progress is the totalDays counter together with
 * lastCheckInDate: incrementTotalDays writes both, and isCheckedInToday reads the date. Whether a
 * goal is active or paused/finished is the single completed flag, which setActive flips along with
 * completedDate.
 */
package com.calvivex.log.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

/**
 * 目标：进行中的目标 completed = 0，暂停或完成的目标 completed = 1
 */
@Entity(tableName = "goals")
public class Goal {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String title;
    private String description;
    private Date createdDate;
    /**
     * Stored in the column named deadline, not targetDate, so queries must use that name.
     */
    @ColumnInfo(name = "deadline")
    private Date targetDate;
    /**
     * Counts check-ins, not days elapsed since createdDate.
     */
    private int totalDays;
    private Date lastCheckInDate;
    private boolean completed;
    private Date completedDate;

    /**
     * The only constructor. totalDays starts at 0 and completed at false, so a new goal is active.
     */
    public Goal(String title, String description, Date createdDate) {
        this.title = title;
        this.description = description;
        this.createdDate = createdDate;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getCreatedDate() { return createdDate; }
    public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }
    public Date getTargetDate() { return targetDate; }
    public void setTargetDate(Date targetDate) { this.targetDate = targetDate; }
    public int getTotalDays() { return totalDays; }
    public void setTotalDays(int totalDays) { this.totalDays = totalDays; }
    public Date getLastCheckInDate() { return lastCheckInDate; }
    public void setLastCheckInDate(Date lastCheckInDate) { this.lastCheckInDate = lastCheckInDate; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public Date getCompletedDate() { return completedDate; }
    public void setCompletedDate(Date completedDate) { this.completedDate = completedDate; }

    public boolean isActive() {
        return !completed;
    }

    /**
     * 暂停时记下时间，已完成列表按此排序
     */
    public void setActive(boolean active) {
        completed = !active;
        // Reactivating clears completedDate, so only paused or finished goals carry a date.
        completedDate = active ? null : new Date();
    }

    public boolean isCheckedInToday() {
        if (lastCheckInDate == null) {
            return false;
        }
        Calendar last = Calendar.getInstance();
        last.setTime(lastCheckInDate);
        Calendar now = Calendar.getInstance();
        // Compares year and day of year in the default time zone. A check-in at 23:50 one evening
        // and a call at 00:10 the next morning fall on different days, so the result is false.
        return last.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 打卡：累计天数加一，并记下打卡时间
     */
    public void incrementTotalDays() {
        // Nothing here prevents a second check-in on the same day; two calls add 2, so a caller
        // that must count once per day has to test isCheckedInToday first.
        totalDays++;
        lastCheckInDate = new Date();
    }
}
