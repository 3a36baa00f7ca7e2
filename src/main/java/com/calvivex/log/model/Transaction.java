/*
 * Room entity for one money movement in the transactions table. The income flag, not the sign of
 * amount, separates income from expense in the DAO's sums and filters.
 */
package com.calvivex.log.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * 流水（收入或支出）
 */
@Entity(tableName = "transactions")
public class Transaction {
    @PrimaryKey(autoGenerate = true)
    private long id;
    /**
     * Stored as a double, so sums and balances can carry binary rounding; FinanceFragment prints
     * two decimals.
     */
    private double amount;
    private String category;
    private String description;
    /**
     * Compared against the range bounds in the DAO's BETWEEN queries.
     */
    private Date date;
    private boolean income;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public boolean isIncome() { return income; }
    public void setIncome(boolean income) { this.income = income; }
}
