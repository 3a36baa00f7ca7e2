/*
 * Exports diaries or transactions in a date range. Each export starts its own thread, which runs a
 * type-specific Callable to build string rows. It then writes a header row plus those rows into a
 * single-sheet .xls file named by prefix and timestamp. Progress, success and failure all reach
 * the callback on that worker thread, so callers must move to the UI thread themselves.
 * getExportFiles lists the files already written, newest first.
 */
package com.calvivex.log.util;

import android.content.Context;

import com.calvivex.log.model.Diary;
import com.calvivex.log.model.DiaryRepository;
import com.calvivex.log.model.Transaction;
import com.calvivex.log.model.TransactionRepository;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * 导出工具类
 * Writes the diaries or transactions of a date range to an .xls file in the exports folder under
 * the app's external files dir, on a background thread.
 */
public class ExportHelper {
    private static final String EXPORT_FOLDER_NAME = "exports";
    private static final String EXPORT_FILE_EXTENSION = ".xls";

    /**
     * Used only to find the app's external files directory.
     */
    private final Context context;
    private final DiaryRepository diaryRepository;
    private final TransactionRepository transactionRepository;

    /**
     * 导出回调接口；所有回调都在后台线程
     */
    public interface ExportCallback {
        void onExportSuccess(File file);
        void onExportFailure(Exception e);
        void onProgress(int percent, String message);
    }

    public ExportHelper(Context context, DiaryRepository diaryRepository,
                        TransactionRepository transactionRepository) {
        this.context = context;
        this.diaryRepository = diaryRepository;
        this.transactionRepository = transactionRepository;
    }

    /**
     * 导出日记：日期、标题、心情、天气、内容
     */
    public void exportDiariesToExcel(Date startDate, Date endDate, ExportCallback callback) {
        // The Callable runs inside export's worker thread, so the synchronous repository read
        // happens off the calling thread. Cells follow header order, with dates formatted to the
        // minute.
        export("diary_", "日记", new String[]{"日期", "标题", "心情", "天气", "内容"}, () -> {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            List<String[]> rows = new ArrayList<>();
            for (Diary diary : diaryRepository.getDiariesBetweenDatesSync(startDate, endDate)) {
                rows.add(new String[]{dateFormat.format(diary.getDate()), diary.getTitle(),
                        diary.getMood(), diary.getWeather(), diary.getContent()});
            }
            return rows;
        }, callback);
    }

    /**
     * 导出流水：日期、类型、分类、金额、描述
     */
    public void exportTransactionsToExcel(Date startDate, Date endDate, ExportCallback callback) {
        export("finance_", "财务", new String[]{"日期", "类型", "分类", "金额", "描述"}, () -> {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            List<String[]> rows = new ArrayList<>();
            for (Transaction transaction : transactionRepository.getTransactionsBetweenDatesSync(startDate, endDate)) {
                // The income flag picks the type label, and the amount is formatted with two
                // decimals, so 12.5 becomes "12.50".
                rows.add(new String[]{dateFormat.format(transaction.getDate()),
                        transaction.isIncome() ? "收入" : "支出", transaction.getCategory(),
                        String.format(Locale.CHINA, "%.2f", transaction.getAmount()),
                        transaction.getDescription()});
            }
            return rows;
        }, callback);
    }

    private void export(String filePrefix, String sheetName, String[] header,
                        Callable<List<String[]>> readRows, ExportCallback callback) {
        new Thread(() -> {
            try {
                // Progress is fixed at 10 before reading, 50 after reading with the row count, and
                // 100 just before success.
                callback.onProgress(10, "正在读取数据...");
                // Any exception from reading rows, repository errors included, goes to the catch
                // below and onExportFailure.
                List<String[]> rows = readRows.call();
                callback.onProgress(50, "正在写入 " + rows.size() + " 条记录...");

                File exportDir = getExportDir();
                // The directory is created only when missing; a failed mkdirs becomes an
                // IOException and follows the same failure path.
                if (!exportDir.exists() && !exportDir.mkdirs()) {
                    throw new IOException("无法创建导出目录");
                }
                // Names are precise to the second, so two exports of one kind in the same second
                // write to the same file.
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
                File file = new File(exportDir, filePrefix + timestamp + EXPORT_FILE_EXTENSION);

                // The stream closes before the workbook, both before success is reported, so the
                // file is complete when onExportSuccess gets it.
                try (HSSFWorkbook workbook = new HSSFWorkbook();
                     OutputStream out = new FileOutputStream(file)) {
                    Sheet sheet = workbook.createSheet(sheetName);
                    // The header becomes row 0 and data rows start at 1; each value is written as
                    // a text cell, amounts included.
                    List<String[]> lines = new ArrayList<>();
                    lines.add(header);
                    lines.addAll(rows);
                    for (int i = 0; i < lines.size(); i++) {
                        Row row = sheet.createRow(i);
                        String[] cells = lines.get(i);
                        for (int j = 0; j < cells.length; j++) {
                            row.createCell(j).setCellValue(cells[j]);
                        }
                    }
                    workbook.write(out);
                }
                callback.onProgress(100, "导出完成");
                // Because this call is inside the try, an exception thrown by onExportSuccess also
                // reaches onExportFailure.
                callback.onExportSuccess(file);
            } catch (Exception e) {
                callback.onExportFailure(e);
            }
        }).start();
    }

    private File getExportDir() {
        return new File(context.getExternalFilesDir(null), EXPORT_FOLDER_NAME);
    }

    /**
     * 获取所有导出文件，新的在前
     */
    public List<File> getExportFiles() {
        List<File> exportFiles = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, so no export yet gives
        // an empty list.
        File[] files = getExportDir().listFiles((dir, name) -> name.endsWith(EXPORT_FILE_EXTENSION));
        if (files != null) {
            exportFiles.addAll(Arrays.asList(files));
            // Sorted by last-modified time in descending order.
            exportFiles.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        }
        return exportFiles;
    }
}
