/*
 * Lists all transactions and shows this month's income, expense, balance and per-category sums.
 * Each emission of the full transaction list refreshes the adapter and asks StatisticsViewModel to
 * recompute over the current month. Its LiveData outputs then redraw the totals and category
 * lines. Adding, editing and deleting go through dialogs that call insert, update or delete on
 * TransactionViewModel.
 */
package com.calvivex.log.ui.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.adapter.TransactionAdapter;
import com.calvivex.log.model.Transaction;
import com.calvivex.log.viewmodel.StatisticsViewModel;
import com.calvivex.log.viewmodel.TransactionViewModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * 记账页面：流水列表，本月收支、结余和分类合计
 */
public class FinanceFragment extends Fragment {

    /**
     * Both are scoped to this fragment through ViewModelProvider(this) and created in
     * onViewCreated, and every observer below depends on them.
     */
    private TransactionViewModel transactionViewModel;
    private StatisticsViewModel statisticsViewModel;
    private TransactionAdapter adapter;
    private TextView textTotalIncome;
    private TextView textTotalExpense;
    private TextView textBalance;
    private TextView textCategoryExpenses;
    private TextView textCategoryIncomes;
    /**
     * Shared by the dialog's date button. SimpleDateFormat is not thread-safe, and here it is used
     * only from main-thread callbacks.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finance, container, false);
        textTotalIncome = view.findViewById(R.id.text_total_income);
        textTotalExpense = view.findViewById(R.id.text_total_expense);
        textBalance = view.findViewById(R.id.text_balance);
        textCategoryExpenses = view.findViewById(R.id.text_expense);
        textCategoryIncomes = view.findViewById(R.id.text_income);

        RecyclerView recyclerView = view.findViewById(R.id.transaction_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A row click opens the edit dialog. The second handler ignores its anchor view and asks
        // for confirmation before deleting.
        adapter = new TransactionAdapter(this::showTransactionDialog, (transaction, anchor) -> confirmDelete(transaction));
        recyclerView.setAdapter(adapter);

        // Null tells showTransactionDialog to build a new entry.
        view.findViewById(R.id.fab_add_transaction).setOnClickListener(v -> showTransactionDialog(null));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        transactionViewModel = new ViewModelProvider(this).get(TransactionViewModel.class);
        statisticsViewModel = new ViewModelProvider(this).get(StatisticsViewModel.class);

        // Every list change recalculates the month totals, so inserts, edits and deletes show up
        // in the sums.
        transactionViewModel.getAllTransactions().observe(getViewLifecycleOwner(), transactions -> {
            adapter.submitList(transactions);
            calculateMonthStatistics();
        });
        // Both observers call showTotals, which reads both values, so an update to either redraws
        // income, expense and balance together.
        statisticsViewModel.getTotalIncome().observe(getViewLifecycleOwner(), income -> showTotals());
        statisticsViewModel.getTotalExpense().observe(getViewLifecycleOwner(), expense -> showTotals());
        statisticsViewModel.getCategoryExpenses().observe(getViewLifecycleOwner(),
                sums -> textCategoryExpenses.setText(formatCategories(R.string.expense, sums)));
        statisticsViewModel.getCategoryIncomes().observe(getViewLifecycleOwner(),
                sums -> textCategoryIncomes.setText(formatCategories(R.string.income, sums)));
    }

    /**
     * 统计本月第一天 0 点到最后一天 23:59:59.999
     */
    private void calculateMonthStatistics() {
        Calendar now = Calendar.getInstance();
        // Day 1 of this month at 00:00:00.000 in the default time zone.
        Calendar start = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
        Calendar end = (Calendar) start.clone();
        // Adding one month and then subtracting a millisecond handles any month length. In
        // December, the end rolls to 1 January of the next year and then back to 31 December
        // 23:59:59.999.
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);
        statisticsViewModel.calculateStatistics(start.getTime(), end.getTime());
    }

    private void showTotals() {
        double income = statisticsViewModel.getTotalIncome().getValue();
        double expense = statisticsViewModel.getTotalExpense().getValue();
        textTotalIncome.setText(getString(R.string.income) + "\n" + formatAmount(income));
        textTotalExpense.setText(getString(R.string.expense) + "\n" + formatAmount(expense));
        // The balance is derived, not stored: income 5000 and expense 3200.5 show 1799.50.
        textBalance.setText("结余\n" + formatAmount(income - expense));
    }

    private String formatCategories(int labelId, Map<String, Double> sums) {
        // Each entry is appended as category, space, amount and two spaces. trim drops the final
        // spaces, and an empty map leaves just the label and the colon.
        StringBuilder text = new StringBuilder(getString(labelId)).append("：");
        for (Map.Entry<String, Double> entry : sums.entrySet()) {
            text.append(entry.getKey()).append(' ').append(formatAmount(entry.getValue())).append("  ");
        }
        return text.toString().trim();
    }

    private static String formatAmount(double amount) {
        // Two decimals in the default locale; 3.5 becomes 3.50.
        return String.format(Locale.getDefault(), "%.2f", amount);
    }

    /**
     * 新增（existing 为 null）或编辑一笔流水
     */
    private void showTransactionDialog(@Nullable Transaction existing) {
        // Inflated without a parent, since AlertDialog attaches it as its content view.
        View view = getLayoutInflater().inflate(R.layout.dialog_add_transaction, null);
        CompoundButton checkIncome = view.findViewById(R.id.check_income);
        EditText editAmount = view.findViewById(R.id.edit_transaction_amount);
        Spinner spinnerCategory = view.findViewById(R.id.spinner_transaction_category);
        EditText editDescription = view.findViewById(R.id.edit_transaction_description);
        Button buttonDate = view.findViewById(R.id.button_transaction_date);

        // New entries default to the current moment.
        Calendar date = Calendar.getInstance();
        if (existing != null) {
            // Editing keeps the entry's full date, including its time of day.
            date.setTime(existing.getDate());
            checkIncome.setChecked(existing.isIncome());
            editAmount.setText(formatAmount(existing.getAmount()));
            editDescription.setText(existing.getDescription());
        }
        // The category list follows the checkbox; the stored category is preselected only when it
        // is in the chosen list.
        showCategories(spinnerCategory, checkIncome.isChecked(), existing == null ? null : existing.getCategory());
        // Toggling rebuilds the list with no preselection, so the first category shows.
        checkIncome.setOnCheckedChangeListener((button, income) -> showCategories(spinnerCategory, income, null));
        buttonDate.setText(dateFormat.format(date.getTime()));
        buttonDate.setOnClickListener(v -> new DatePickerDialog(requireContext(), (picker, year, month, day) -> {
            // Only year, month and day change; the time of day stays.
            date.set(year, month, day);
            buttonDate.setText(dateFormat.format(date.getTime()));
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show());

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(existing == null ? R.string.new_transaction : R.string.edit)
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        // Set after show, so that a refused amount keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double amount;
            try {
                // Empty or non-numeric text throws NumberFormatException, which marks the field
                // and keeps the dialog open.
                amount = Double.parseDouble(editAmount.getText().toString().trim());
            } catch (NumberFormatException e) {
                editAmount.setError("请输入有效的金额");
                return;
            }
            // A new object, so that the list sees the edited row as changed.
            Transaction transaction = new Transaction();
            transaction.setAmount(amount);
            transaction.setIncome(checkIncome.isChecked());
            // Saves the spinner's label text, the same value showCategories matches when the entry
            // is edited.
            transaction.setCategory(spinnerCategory.getSelectedItem().toString());
            transaction.setDescription(editDescription.getText().toString().trim());
            transaction.setDate(date.getTime());
            if (existing == null) {
                transactionViewModel.insert(transaction);
            } else {
                // Copying the id makes Room's update target the edited row.
                transaction.setId(existing.getId());
                transactionViewModel.update(transaction);
            }
            // Dismissed only after a valid amount has been handed to the ViewModel.
            dialog.dismiss();
        });
    }

    private void showCategories(Spinner spinner, boolean income, @Nullable String selected) {
        // Builds a new adapter on every call, from the income or expense string array.
        ArrayAdapter<CharSequence> categories = ArrayAdapter.createFromResource(requireContext(),
                income ? R.array.income_categories : R.array.expense_categories,
                android.R.layout.simple_spinner_item);
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(categories);
        // getPosition gives -1 for null or an unknown category, and then the first item stays
        // selected.
        int position = categories.getPosition(selected);
        if (position >= 0) {
            spinner.setSelection(position);
        }
    }

    private void confirmDelete(Transaction transaction) {
        // The row is deleted only from the positive button; cancelling leaves it in place.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirm_delete)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> transactionViewModel.delete(transaction))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
