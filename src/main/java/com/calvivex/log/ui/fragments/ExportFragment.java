/*
 * Lets the user export diary entries and financial transactions to spreadsheet files for chosen
 * date ranges, and lists, opens, shares and deletes files already exported. onCreateView binds the
 * views, builds an ExportHelper over both repositories, and sets up the date buttons, export
 * buttons and file list in that order. The four range fields are filled before any click handler
 * can read them. Export results come back through ExportHelper.ExportCallback and are posted to
 * the UI thread. The file list is re-read from ExportHelper on every resume and after each
 * successful export or delete, and the adapter's row buttons call back into the fragment's open,
 * share and delete methods.
 */
package com.calvivex.log.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.model.DiaryRepository;
import com.calvivex.log.model.TransactionRepository;
import com.calvivex.log.util.ExportHelper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 数据导出界面
 */
public class ExportFragment extends Fragment {
    
    // UI组件
    private Button buttonDiaryStartDate;
    private Button buttonDiaryEndDate;
    private Button buttonFinanceStartDate;
    private Button buttonFinanceEndDate;
    private MaterialButton buttonExportDiary;
    private MaterialButton buttonExportFinance;
    private RecyclerView recyclerExports;
    private ProgressBar progressBar;
    private TextView textProgress;
    
    // 数据
    private ExportHelper exportHelper;
    /**
     * Created in setupExportList and refilled by refreshExportList; it holds the list object
     * returned by ExportHelper.getExportFiles as it is.
     */
    private ExportAdapter adapter;
    
    // 日期范围
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Start dates are kept at 00:00:00.000 and end dates at 23:59:59.999 of their day, so each
     * range includes both end days in full; they are set in setupDateButtons before any handler
     * reads them.
     */
    private Date diaryStartDate;
    private Date diaryEndDate;
    private Date financeStartDate;
    private Date financeEndDate;
    
    private static final int REQUEST_CODE_EXPORT_DIARY = 1001;
    private static final int REQUEST_CODE_EXPORT_FINANCE = 1002;
    
    /**
     * setupExportList must run here, before onResume, because onResume's refreshExportList uses
     * both exportHelper and adapter.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_export, container, false);
        
        // 初始化视图
        buttonDiaryStartDate = view.findViewById(R.id.button_diary_start_date);
        buttonDiaryEndDate = view.findViewById(R.id.button_diary_end_date);
        buttonFinanceStartDate = view.findViewById(R.id.button_finance_start_date);
        buttonFinanceEndDate = view.findViewById(R.id.button_finance_end_date);
        buttonExportDiary = view.findViewById(R.id.button_export_diary);
        buttonExportFinance = view.findViewById(R.id.button_export_finance);
        recyclerExports = view.findViewById(R.id.recycler_exports);
        progressBar = view.findViewById(R.id.progress_bar);
        textProgress = view.findViewById(R.id.text_progress);
        
        // 初始化导出助手
        exportHelper = new ExportHelper(requireContext(), 
                new DiaryRepository(requireActivity().getApplication()),
                new TransactionRepository(requireActivity().getApplication()));
        
        // 设置日期选择按钮
        setupDateButtons();
        
        // 设置导出按钮
        setupExportButtons();
        
        // 设置导出文件列表
        setupExportList();
        
        return view;
    }
    
    @Override
    public void onResume() {
        // Re-reading the export files on every resume also picks up files that changed while the
        // screen was not visible.
        super.onResume();
        
        // 刷新导出文件列表
        refreshExportList();
    }
    
    /**
     * 设置日期选择按钮
     */
    private void setupDateButtons() {
        // 默认日期范围设置为本月
        Calendar calendar = Calendar.getInstance();
        // Defaults both ranges to the current month. In a 30-day month the result runs from day 1
        // at 00:00:00.000 to day 30 at 23:59:59.999.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Both fields point to the same Date object. The pickers always assign new objects and
        // never mutate a Date, so changing one range never changes the other.
        diaryStartDate = financeStartDate = calendar.getTime();
        
        // getActualMaximum runs while the calendar is still in the current month (day 1), so it
        // returns that month's length (28 to 31). The time fields are then pushed to the last
        // millisecond.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        diaryEndDate = financeEndDate = calendar.getTime();
        
        // 更新按钮文本
        updateDateButtonTexts();
        
        // 日记开始日期按钮点击事件
        buttonDiaryStartDate.setOnClickListener(v -> {
            // The picker opens on the current value. The chosen day is moved to its first
            // millisecond so the range starts at the beginning of that day.
            showDatePicker(diaryStartDate, date -> {
                diaryStartDate = getStartOfDay(date);
                updateDateButtonTexts();
            });
        });
        
        // 日记结束日期按钮点击事件
        buttonDiaryEndDate.setOnClickListener(v -> {
            showDatePicker(diaryEndDate, date -> {
                // Moving the chosen day to 23:59:59.999 keeps records made later on the last day
                // inside the range.
                diaryEndDate = getEndOfDay(date);
                updateDateButtonTexts();
            });
        });
        
        // 财务开始日期按钮点击事件
        buttonFinanceStartDate.setOnClickListener(v -> {
            showDatePicker(financeStartDate, date -> {
                financeStartDate = getStartOfDay(date);
                updateDateButtonTexts();
            });
        });
        
        // 财务结束日期按钮点击事件
        buttonFinanceEndDate.setOnClickListener(v -> {
            showDatePicker(financeEndDate, date -> {
                financeEndDate = getEndOfDay(date);
                updateDateButtonTexts();
            });
        });
    }
    
    /**
     * 获取一天的开始时间（00:00:00.000）
     */
    private Date getStartOfDay(Date date) {
        // Uses the device's default time zone, the same one Calendar.getInstance uses elsewhere in
        // this class, so day boundaries stay consistent across the class.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    /**
     * 获取一天的结束时间（23:59:59.999）
     */
    private Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
    
    /**
     * 更新日期按钮文本
     */
    private void updateDateButtonTexts() {
        buttonDiaryStartDate.setText(dateFormat.format(diaryStartDate));
        buttonDiaryEndDate.setText(dateFormat.format(diaryEndDate));
        buttonFinanceStartDate.setText(dateFormat.format(financeStartDate));
        buttonFinanceEndDate.setText(dateFormat.format(financeEndDate));
    }
    
    /**
     * 显示日期选择器
     */
    private void showDatePicker(Date initialDate, DateSelectedListener listener) {
        // The calendar is captured by the dialog callback, so the callback changes only year,
        // month and day and keeps the old time of day. Every caller then resets the time with
        // getStartOfDay or getEndOfDay.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate);
        
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed on without
        // adjustment.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                requireContext(),
                (view, selectedYear, selectedMonth, selectedDay) -> {
                    // Month and day values from the dialog are also zero-based and one-based
                    // respectively, matching Calendar.set, so no conversion is needed.
                    calendar.set(selectedYear, selectedMonth, selectedDay);
                    listener.onDateSelected(calendar.getTime());
                },
                year, month, day
        );
        
        datePickerDialog.show();
    }
    
    /**
     * 设置导出按钮
     */
    private void setupExportButtons() {
        buttonExportDiary.setOnClickListener(v -> {
            // after() is strict, so picking the same day for start and end passes, because
            // 00:00:00.000 is before 23:59:59.999. A start later than the end only shows a toast,
            // and no dialog or export follows.
            if (diaryStartDate.after(diaryEndDate)) {
                Toast.makeText(getContext(), "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 显示确认对话框
            showExportConfirmation("导出日记", "确定要导出所选时间范围的日记吗？", () -> {
                exportDiary();
            });
        });
        
        buttonExportFinance.setOnClickListener(v -> {
            // Same range check as the diary button, applied to the finance dates.
            if (financeStartDate.after(financeEndDate)) {
                Toast.makeText(getContext(), "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 显示确认对话框
            showExportConfirmation("导出财务记录", "确定要导出所选时间范围的财务记录吗？", () -> {
                exportFinance();
            });
        });
    }
    
    /**
     * 设置导出文件列表
     */
    private void setupExportList() {
        recyclerExports.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ExportAdapter();
        recyclerExports.setAdapter(adapter);
    }
    
    /**
     * 刷新导出文件列表
     */
    private void refreshExportList() {
        // The list is passed straight to the adapter, which keeps this list object and redraws
        // every row.
        List<File> files = exportHelper.getExportFiles();
        adapter.setExportFiles(files);
    }
    
    /**
     * 显示导出确认对话框
     */
    private void showExportConfirmation(String title, String message, Runnable onConfirm) {
        // The negative button has no listener and only dismisses the dialog. onConfirm runs only
        // when the user presses the positive button.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> onConfirm.run())
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 导出日记
     */
    private void exportDiary() {
        // showProgress disables both export buttons. Only hideProgress, called from the success or
        // failure callback, enables them again, so this screen runs at most one export at a time.
        showProgress("正在准备导出日记...");
        
        exportHelper.exportDiariesToExcel(diaryStartDate, diaryEndDate, new ExportHelper.ExportCallback() {
            @Override
            public void onExportSuccess(File file) {
                // The callback may arrive off the main thread, so all view work is posted with
                // runOnUiThread, which drops it if the user has left this page meanwhile.
                runOnUiThread(() -> {
                    hideProgress();
                    refreshExportList();
                    // The Snackbar's action shares the file that was just written, through the
                    // same path as a row's share button.
                    Snackbar.make(requireView(), "日记导出成功: " + file.getName(), Snackbar.LENGTH_LONG)
                            .setAction("分享", v -> shareExportFile(file))
                            .show();
                });
            }
            
            @Override
            public void onExportFailure(Exception e) {
                // Failure also goes through hideProgress, so the export buttons never stay
                // disabled after an error.
                runOnUiThread(() -> {
                    hideProgress();
                    Toast.makeText(getContext(), "导出失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
            
            @Override
            public void onProgress(int percent, String message) {
                // Progress reports are posted to the UI thread as well. Only the message text is
                // shown.
                runOnUiThread(() -> {
                    updateProgress(percent, message);
                });
            }
        });
    }
    
    /**
     * Posts a callback's view work to the UI thread, and drops it once the user has left this
     * page: the fragment is then detached, or its view is gone.
     */
    private void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (getView() != null) {
                    action.run();
                }
            });
        }
    }
    
    /**
     * 导出财务记录
     */
    private void exportFinance() {
        showProgress("正在准备导出财务记录...");
        
        // Same flow as exportDiary, but with the finance range and transaction export.
        exportHelper.exportTransactionsToExcel(financeStartDate, financeEndDate, new ExportHelper.ExportCallback() {
            @Override
            public void onExportSuccess(File file) {
                runOnUiThread(() -> {
                    hideProgress();
                    refreshExportList();
                    Snackbar.make(requireView(), "财务记录导出成功: " + file.getName(), Snackbar.LENGTH_LONG)
                            .setAction("分享", v -> shareExportFile(file))
                            .show();
                });
            }
            
            @Override
            public void onExportFailure(Exception e) {
                runOnUiThread(() -> {
                    hideProgress();
                    Toast.makeText(getContext(), "导出失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
            
            @Override
            public void onProgress(int percent, String message) {
                runOnUiThread(() -> {
                    updateProgress(percent, message);
                });
            }
        });
    }
    
    /**
     * 显示进度
     */
    private void showProgress(String message) {
        // Shows the indicator and the message and locks both export buttons until hideProgress
        // runs.
        progressBar.setVisibility(View.VISIBLE);
        textProgress.setVisibility(View.VISIBLE);
        textProgress.setText(message);
        buttonExportDiary.setEnabled(false);
        buttonExportFinance.setEnabled(false);
    }
    
    /**
     * 隐藏进度
     */
    private void hideProgress() {
        // Reverses every change made by showProgress, so the two methods must be called in pairs.
        progressBar.setVisibility(View.GONE);
        textProgress.setVisibility(View.GONE);
        buttonExportDiary.setEnabled(true);
        buttonExportFinance.setEnabled(true);
    }
    
    /**
     * 更新进度
     */
    private void updateProgress(int percent, String message) {
        textProgress.setText(message);
    }
    
    /**
     * 分享导出文件
     */
    private void shareExportFile(File file) {
        // The authority must match a FileProvider declared for this package with a path that
        // covers the export directory. Otherwise getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().getPackageName() + ".fileprovider",
                file
        );
        
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Receiving apps filter by this legacy Excel MIME type.
        shareIntent.setType("application/vnd.ms-excel");
        // Without this grant the receiving app could not read the content URI, because the file
        // stays private to this app.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        // Wrapping the intent in a chooser shows the app picker each time instead of reusing a
        // default target.
        startActivity(Intent.createChooser(shareIntent, "分享导出文件"));
    }
    
    /**
     * 打开导出文件
     */
    private void openExportFile(File file) {
        Uri fileUri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().getPackageName() + ".fileprovider",
                file
        );
        
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        // Uses the same FileProvider URI and MIME type as sharing, but as the data of a VIEW
        // intent.
        openIntent.setDataAndType(fileUri, "application/vnd.ms-excel");
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        // Checks that some app can handle this type before starting it. If none can, a toast is
        // shown instead of calling startActivity with an unresolved intent.
        if (openIntent.resolveActivity(requireContext().getPackageManager()) != null) {
            startActivity(openIntent);
        } else {
            Toast.makeText(getContext(), "没有找到可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 删除导出文件
     */
    private void deleteExportFile(File file) {
        new AlertDialog.Builder(getContext())
                .setTitle("删除导出文件")
                .setMessage("确定要删除此导出文件吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // File.delete reports failure by returning false, not by throwing. The list is
                    // refreshed only when the file is actually gone.
                    if (file.delete()) {
                        refreshExportList();
                        Toast.makeText(getContext(), "文件已删除", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 日期选择监听器接口
     */
    private interface DateSelectedListener {
        /**
         * Receives the picked day with the time of day left unchanged. Callers normalize it to the
         * start or end of the day.
         */
        void onDateSelected(Date date);
    }
    
    /**
     * 导出文件适配器
     */
    private class ExportAdapter extends RecyclerView.Adapter<ExportAdapter.ExportViewHolder> {
        
        /**
         * Null until the first setExportFiles call. getItemCount treats null as zero rows, so the
         * list can be attached before any data arrives.
         */
        private List<File> exportFiles;
        /**
         * Unlike the fragment's date-only format, this one includes hours and minutes and follows
         * the device locale.
         */
        private final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        
        /**
         * 设置导出文件列表
         */
        public void setExportFiles(List<File> files) {
            this.exportFiles = files;
            // Every row is rebound because the new list may differ from the old one in any
            // position.
            notifyDataSetChanged();
        }
        
        @NonNull
        @Override
        public ExportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_export_file, parent, false);
            return new ExportViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ExportViewHolder holder, int position) {
            File file = exportFiles.get(position);
            holder.bind(file);
        }
        
        @Override
        public int getItemCount() {
            return exportFiles != null ? exportFiles.size() : 0;
        }
        
        /**
         * Holds one row's views. Lookups are done once per holder, not on every bind.
         */
        class ExportViewHolder extends RecyclerView.ViewHolder {
            private final TextView textFileName;
            private final TextView textDate;
            private final TextView textSize;
            private final ImageButton buttonOpen;
            private final ImageButton buttonShare;
            private final ImageButton buttonDelete;
            
            public ExportViewHolder(@NonNull View itemView) {
                super(itemView);
                textFileName = itemView.findViewById(R.id.text_export_filename);
                textDate = itemView.findViewById(R.id.text_export_date);
                textSize = itemView.findViewById(R.id.text_export_size);
                buttonOpen = itemView.findViewById(R.id.button_open);
                buttonShare = itemView.findViewById(R.id.button_share);
                buttonDelete = itemView.findViewById(R.id.button_delete);
            }
            
            /**
             * Listeners are set again on every bind because holders are recycled. Each lambda
             * captures this row's file, so a reused row never acts on the file it showed before.
             */
            public void bind(File file) {
                // 设置文件名
                textFileName.setText(file.getName());
                
                // 设置日期
                Date lastModified = new Date(file.lastModified());
                // Shows the file's last-modified time, for example a file written at 14:05 shows
                // that date followed by 14:05.
                textDate.setText(fileDateFormat.format(lastModified));
                
                // 设置文件大小
                String size = Formatter.formatFileSize(itemView.getContext(), file.length());
                // Formatter picks the unit and rounding from the byte count and the context's
                // locale.
                textSize.setText(size);
                
                // 设置按钮点击事件
                buttonOpen.setOnClickListener(v -> openExportFile(file));
                buttonShare.setOnClickListener(v -> shareExportFile(file));
                buttonDelete.setOnClickListener(v -> deleteExportFile(file));
            }
        }
    }
}
