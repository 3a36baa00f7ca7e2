/*
 * Packs the app's diaries, transactions and achievements plus its picture and movie folders into a
 * zip backup, and restores such a zip back into the database and those folders. createBackup and
 * restoreFromUri each start their own thread, return at once, and call their callback from that
 * thread with the result or the exception. A backup writes data.json first, then each media file
 * under media/pictures or media/movies. A restore reads the same names: it unpacks into a cache
 * folder, swaps the database rows, copies the media back, then deletes the folder. getBackupFiles
 * lists the zips that createBackup leaves in the backup folder.
 */
package com.calvivex.log.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.calvivex.log.model.Achievement;
import com.calvivex.log.model.AchievementRepository;
import com.calvivex.log.model.AppDatabase;
import com.calvivex.log.model.Diary;
import com.calvivex.log.model.DiaryRepository;
import com.calvivex.log.model.Transaction;
import com.calvivex.log.model.TransactionRepository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 备份与恢复工具类
 * 支持媒体文件打包、一键恢复
 */
public class BackupHelper {
    private static final String TAG = "BackupHelper";
    /**
     * Sub-folder of the app's external files directory that holds every backup created here.
     */
    private static final String BACKUP_FOLDER_NAME = "CalviVexBackup";
    /**
     * getBackupFiles matches files by this prefix and the extension below, so changing either
     * hides backups made under the old name.
     */
    private static final String BACKUP_FILE_PREFIX = "calvivex_backup_";
    private static final String BACKUP_FILE_EXTENSION = ".zip";
    /**
     * Name of the JSON entry at the zip root; backupDatabaseData writes it and restoreData reads
     * it back from the unpacked folder.
     */
    private static final String DATA_FILENAME = "data.json";
    /**
     * Root folder inside the zip for media entries; restoreMediaFiles expects its pictures and
     * movies sub-folders.
     */
    private static final String MEDIA_FOLDER = "media";
    /**
     * Size of the byte buffer that each copy loop reuses for every file it handles.
     */
    private static final int BUFFER_SIZE = 4096;

    private final Context context;
    private final DiaryRepository diaryRepository;
    private final TransactionRepository transactionRepository;
    private final AchievementRepository achievementRepository;
    /**
     * One instance both writes and reads the rows, so Date fields are parsed back in the same
     * pattern they were written in.
     */
    private final Gson gson;

    /**
     * 备份回调接口
     */
    public interface BackupCallback {
        /**
         * Called on the backup thread, not the caller's thread, once the zip is closed.
         */
        void onBackupSuccess(File backupFile);
        void onBackupFailure(Exception e);
    }

    /**
     * 恢复回调接口
     */
    public interface RestoreCallback {
        /**
         * current runs from 0 to 100 against a fixed total of 100, through milestones 20, 40, 50,
         * 55, 60, 70, 85 and 95; 30 comes only with a version warning, and steps for absent
         * sections are skipped.
         */
        void onProgress(int current, int total, String message);
        void onRestoreSuccess();
        void onRestoreFailure(Exception e);
    }

    public BackupHelper(Context context,
                        DiaryRepository diaryRepository,
                        TransactionRepository transactionRepository,
                        AchievementRepository achievementRepository) {
        this.context = context;
        this.diaryRepository = diaryRepository;
        this.transactionRepository = transactionRepository;
        this.achievementRepository = achievementRepository;
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
    }

    /**
     * 创建备份
     * @param callback 备份回调
     */
    public void createBackup(BackupCallback callback) {
        // Every error, including a failure to create the folder, reaches onBackupFailure instead
        // of the caller.
        new Thread(() -> {
            try {
                // 创建备份目录
                File backupDir = new File(context.getExternalFilesDir(null), BACKUP_FOLDER_NAME);
                // exists() is checked first because mkdirs() also returns false for a folder that
                // is already there.
                if (!backupDir.exists() && !backupDir.mkdirs()) {
                    throw new IOException("无法创建备份目录");
                }

                // 生成备份文件名
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
                // The name is the prefix, the local time as yyyyMMdd_HHmmss, then .zip, which
                // keeps the format getBackupFiles filters on.
                String backupFileName = BACKUP_FILE_PREFIX + timestamp + BACKUP_FILE_EXTENSION;
                File backupFile = new File(backupDir, backupFileName);

                // 创建ZIP文件，出错时也关闭
                try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(backupFile))) {
                    // 1. 导出数据库数据到JSON
                    backupDatabaseData(zipOut);

                    // 2. 备份媒体文件
                    backupMediaFiles(zipOut);
                }

                // 通知回调
                callback.onBackupSuccess(backupFile);

            } catch (Exception e) {
                // Logs the failure before the callback hears of it.
                Log.e(TAG, "备份失败", e);
                callback.onBackupFailure(e);
            }
        }).start();
    }

    /**
     * 从URI恢复备份
     * @param backupUri 备份文件URI
     * @param callback 恢复回调
     */
    public void restoreFromUri(Uri backupUri, RestoreCallback callback) {
        // Runs the whole restore on a new thread; any exception in any step ends it and reaches
        // onRestoreFailure.
        new Thread(() -> {
            try {
                // 打开备份文件
                InputStream inputStream = context.getContentResolver().openInputStream(backupUri);
                // A content resolver may return null for the stream rather than throw, so null is
                // turned into an IOException here.
                if (inputStream == null) {
                    throw new IOException("无法打开备份文件");
                }

                // 创建临时目录
                File tempDir = new File(context.getCacheDir(), "temp_restore");
                // Files left by an earlier restore are removed first, so they can't be mistaken
                // for entries of this backup.
                if (tempDir.exists()) {
                    deleteRecursive(tempDir);
                }
                // After the delete the folder is gone, so a false result here means it really
                // couldn't be created.
                if (!tempDir.mkdirs()) {
                    throw new IOException("无法创建临时目录");
                }

                callback.onProgress(0, 100, "正在解压备份文件...");

                // 解压备份文件
                extractBackupFile(inputStream, tempDir);

                // Steps report fixed percentages rather than measured work: unpacking counts as 0
                // to 20 and the data as 20 to 60.
                callback.onProgress(20, 100, "正在恢复数据...");

                // 恢复数据库数据
                restoreData(tempDir, callback);

                callback.onProgress(60, 100, "正在恢复媒体文件...");

                // 恢复媒体文件
                restoreMediaFiles(tempDir, callback);

                // Reached only when data and media both succeeded.
                callback.onProgress(95, 100, "清理临时文件...");

                // 清理临时目录
                deleteRecursive(tempDir);

                callback.onProgress(100, 100, "恢复完成");
                callback.onRestoreSuccess();

            } catch (Exception e) {
                Log.e(TAG, "恢复失败", e);
                callback.onRestoreFailure(e);
            }
        }).start();
    }

    /**
     * 备份数据库数据到JSON
     */
    private void backupDatabaseData(ZipOutputStream zipOut) throws Exception {
        // 创建备份数据对象
        JsonObject backupData = new JsonObject();

        // 添加元数据
        backupData.addProperty("version", "1.0");
        // Epoch milliseconds alongside the readable date below; restore reads neither and checks
        // only version.
        backupData.addProperty("timestamp", System.currentTimeMillis());
        backupData.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));

        // 备份日记数据
        List<Diary> diaries = diaryRepository.getAllDiariesSync();
        // Each row is turned into a tree with the shared Gson, so its dates follow that date
        // pattern.
        JsonArray diariesJson = new JsonArray();
        for (Diary diary : diaries) {
            diariesJson.add(gson.toJsonTree(diary));
        }
        backupData.add("diaries", diariesJson);

        // 备份账单数据
        List<Transaction> transactions = transactionRepository.getAllTransactionsSync();
        JsonArray transactionsJson = new JsonArray();
        for (Transaction transaction : transactions) {
            transactionsJson.add(gson.toJsonTree(transaction));
        }
        backupData.add("transactions", transactionsJson);

        // 备份成就数据
        List<Achievement> achievements = achievementRepository.getAllAchievementsSync();
        JsonArray achievementsJson = new JsonArray();
        for (Achievement achievement : achievements) {
            achievementsJson.add(gson.toJsonTree(achievement));
        }
        backupData.add("achievements", achievementsJson);

        // 添加数据文件到ZIP
        ZipEntry dataEntry = new ZipEntry(DATA_FILENAME);
        // The entry must be opened before writing, or the bytes would have nowhere to go in the
        // zip.
        zipOut.putNextEntry(dataEntry);

        // The writer is not closed, since closing it would close zipOut too and end the zip before
        // the media entries; it uses the platform default charset, which restoreData's reader also
        // uses.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipOut));
        writer.write(gson.toJson(backupData));
        // Flushing pushes the buffered text into the entry before closeEntry ends it; without it
        // the JSON could be cut short.
        writer.flush();
        zipOut.closeEntry();
    }

    /**
     * 备份媒体文件
     */
    private void backupMediaFiles(ZipOutputStream zipOut) throws IOException {
        // 备份图片文件
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The zip paths media/pictures and media/movies must match the folder names
        // restoreMediaFiles looks for.
        backupDirectory(picturesDir, MEDIA_FOLDER + "/pictures", zipOut);

        // 备份视频文件
        File videosDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        backupDirectory(videosDir, MEDIA_FOLDER + "/movies", zipOut);
    }

    /**
     * 备份目录到ZIP
     */
    private void backupDirectory(File directory, String zipPath, ZipOutputStream zipOut) throws IOException {
        // getExternalFilesDir can return null when external storage is unavailable, and a missing
        // folder simply adds no entries.
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }

        // listFiles returns null on an I/O error, which here means the folder is skipped.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        byte[] buffer = new byte[BUFFER_SIZE];

        for (File file : files) {
            // Only files get entries, named by their path, so a file sub/a.jpg under pictures
            // becomes media/pictures/sub/a.jpg; empty folders leave nothing in the zip.
            if (file.isFile()) {
                // 创建ZIP条目
                ZipEntry entry = new ZipEntry(zipPath + "/" + file.getName());
                zipOut.putNextEntry(entry);

                // 写入文件内容
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                    int count;
                    while ((count = bis.read(buffer)) != -1) {
                        zipOut.write(buffer, 0, count);
                    }
                }

                // Each entry is closed before the next one opens.
                zipOut.closeEntry();
            } else if (file.isDirectory()) {
                // 递归备份子目录
                backupDirectory(file, zipPath + "/" + file.getName(), zipOut);
            }
        }
    }

    /**
     * 解压备份文件
     */
    private void extractBackupFile(InputStream inputStream, File outputDir) throws IOException {
        // Closing zipIn, on every path, closes the content-resolver stream under it too.
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream))) {
            // The buffer is shared across all entries, because each read loop uses only the first
            // count bytes.
            byte[] buffer = new byte[BUFFER_SIZE];
            // The separator is added so that a sibling such as temp_restore2 doesn't pass the
            // prefix test for temp_restore.
            String outputPath = outputDir.getCanonicalPath() + File.separator;

            ZipEntry entry;
            // getNextEntry returns null after the last entry, which ends the loop.
            while ((entry = zipIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                // Resolving against outputDir and then taking the canonical path collapses ..
                // segments, which the check below relies on.
                File entryFile = new File(outputDir, entryName);

                // 跳过指向解压目录之外的条目
                if (!entryFile.getCanonicalPath().startsWith(outputPath)) {
                    // An entry that resolves outside the folder is passed over and its bytes are
                    // never written.
                    zipIn.closeEntry();
                    continue;
                }

                // Directory entries are created here, while the parent check below covers zips
                // that list only files.
                if (entry.isDirectory()) {
                    // 创建目录
                    if (!entryFile.exists() && !entryFile.mkdirs()) {
                        throw new IOException("无法创建目录: " + entryFile.getAbsolutePath());
                    }
                } else {
                    // 确保父目录存在
                    File parentDir = entryFile.getParentFile();
                    // A null parent can't happen under outputDir, but it is tolerated.
                    if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                        throw new IOException("无法创建目录: " + parentDir.getAbsolutePath());
                    }

                    // 写入文件内容
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile))) {
                        int count;
                        // read returns -1 at the end of the current entry, not the whole zip, so
                        // each file gets only its own bytes.
                        while ((count = zipIn.read(buffer)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                    }
                }

                // Moves past this entry's remaining data before the next getNextEntry.
                zipIn.closeEntry();
            }
        }
    }

    /**
     * 恢复数据到数据库
     */
    private void restoreData(File restoreDir, RestoreCallback callback) throws Exception {
        // 读取数据文件
        File dataFile = new File(restoreDir, DATA_FILENAME);
        // A zip without data.json fails the whole restore before any row or file is touched.
        if (!dataFile.exists()) {
            throw new IOException("备份数据文件不存在");
        }

        // 读取JSON内容
        StringBuilder jsonBuilder = new StringBuilder();
        // Read with the platform default charset, the same one backupDatabaseData writes with.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are put back only for readability, since JSON ignores whitespace
                // between tokens.
                jsonBuilder.append(line).append("\n");
            }
        }

        // 解析JSON数据
        JsonObject backupData = JsonParser.parseString(jsonBuilder.toString()).getAsJsonObject();

        // 验证备份版本
        String version = backupData.get("version").getAsString();
        // Any other version only triggers a warning, and the restore goes on with the same
        // parsing.
        if (!"1.0".equals(version)) {
            callback.onProgress(30, 100, "警告：备份版本 " + version + " 可能不兼容");
        }

        // The backup's rows replace the current ones in one transaction on this thread, so a
        // failure leaves the data as it was and reaches restoreFromUri's catch. Goals and to-dos,
        // which a backup doesn't hold, are left as they are.
        AppDatabase database = AppDatabase.getInstance(context);
        database.runInTransaction(() -> restoreRows(database, backupData, callback));
    }

    /**
     * 用备份中的日记、账单和成就替换数据库中的记录
     */
    private void restoreRows(AppDatabase database, JsonObject backupData, RestoreCallback callback) {
        // 恢复日记数据
        if (backupData.has("diaries")) {
            JsonArray diariesJson = backupData.getAsJsonArray("diaries");
            // The anonymous TypeToken subclass keeps the generic List<Diary> type, which a plain
            // List.class would lose.
            Type diaryListType = new TypeToken<List<Diary>>(){}.getType();
            List<Diary> diaries = gson.fromJson(diariesJson, diaryListType);
            // Existing rows are deleted one by one through the DAO before the backup's rows go in;
            // a missing key skips both steps, leaving that table untouched.
            for (Diary diary : database.diaryDao().getAllDiariesSync()) {
                database.diaryDao().delete(diary);
            }
            for (Diary diary : diaries) {
                database.diaryDao().insert(diary);
            }
            // Reports how many rows came from the backup, not how many were deleted.
            callback.onProgress(40, 100, "已恢复 " + diaries.size() + " 条日记记录");
        }

        // 恢复账单数据
        if (backupData.has("transactions")) {
            JsonArray transactionsJson = backupData.getAsJsonArray("transactions");
            Type transactionListType = new TypeToken<List<Transaction>>(){}.getType();
            List<Transaction> transactions = gson.fromJson(transactionsJson, transactionListType);
            // Same replace order as diaries: clear every current transaction, then insert the
            // backup's list.
            for (Transaction transaction : database.transactionDao().getAllTransactionsSync()) {
                database.transactionDao().delete(transaction);
            }
            for (Transaction transaction : transactions) {
                database.transactionDao().insert(transaction);
            }
            callback.onProgress(50, 100, "已恢复 " + transactions.size() + " 条交易记录");
        }

        // 恢复成就数据
        if (backupData.has("achievements")) {
            JsonArray achievementsJson = backupData.getAsJsonArray("achievements");
            Type achievementListType = new TypeToken<List<Achievement>>(){}.getType();
            List<Achievement> achievements = gson.fromJson(achievementsJson, achievementListType);
            // Achievements are cleared and reinserted like the other two tables, still inside the
            // same database transaction.
            for (Achievement achievement : database.achievementDao().getAllAchievementsSync()) {
                database.achievementDao().delete(achievement);
            }
            for (Achievement achievement : achievements) {
                database.achievementDao().insert(achievement);
            }
            // 55 is the last data milestone before restoreFromUri reports 60.
            callback.onProgress(55, 100, "已恢复 " + achievements.size() + " 条成就记录");
        }
    }

    /**
     * 恢复媒体文件
     */
    private void restoreMediaFiles(File restoreDir, RestoreCallback callback) throws IOException {
        File mediaDir = new File(restoreDir, MEDIA_FOLDER);
        // A backup without a media folder is valid, and the media step just does nothing.
        if (!mediaDir.exists() || !mediaDir.isDirectory()) {
            return;
        }

        // 恢复图片文件
        File picturesDir = new File(mediaDir, "pictures");
        if (picturesDir.exists() && picturesDir.isDirectory()) {
            // Pictures go back into the app's own pictures folder, mirroring the folder
            // backupMediaFiles read from.
            copyDirectory(picturesDir, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            callback.onProgress(70, 100, "已恢复图片文件");
        }

        // 恢复视频文件
        File videosDir = new File(mediaDir, "movies");
        if (videosDir.exists() && videosDir.isDirectory()) {
            copyDirectory(videosDir, context.getExternalFilesDir(Environment.DIRECTORY_MOVIES));
            // Each media progress step fires only when its folder was present in the backup.
            callback.onProgress(85, 100, "已恢复视频文件");
        }
    }

    /**
     * 复制目录
     */
    private void copyDirectory(File source, File target) throws IOException {
        // Creates the target, including any missing parents, before files are copied into it.
        if (!target.exists() && !target.mkdirs()) {
            throw new IOException("无法创建目标目录");
        }

        // A null listing, as on an I/O error, copies nothing and raises no error.
        File[] files = source.listFiles();
        if (files == null) {
            return;
        }

        byte[] buffer = new byte[BUFFER_SIZE];

        for (File file : files) {
            if (file.isFile()) {
                // 复制文件
                File targetFile = new File(target, file.getName());
                // A file with the same name in the target is overwritten, while target files
                // absent from the backup stay, so media is merged rather than replaced.
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                     BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                    int count;
                    while ((count = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, count);
                    }
                }
            } else if (file.isDirectory()) {
                // 递归复制子目录
                copyDirectory(file, new File(target, file.getName()));
            }
        }
    }

    /**
     * 递归删除目录
     */
    private void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete fails on a folder that still has contents.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // The result of delete is ignored, so a file that can't be removed leaves no trace of the
        // failure.
        fileOrDirectory.delete();
    }

    /**
     * 获取所有备份文件
     * @return 备份文件列表
     */
    public List<File> getBackupFiles() {
        List<File> backupFiles = new ArrayList<>();
        // The same folder createBackup writes to.
        File backupDir = new File(context.getExternalFilesDir(null), BACKUP_FOLDER_NAME);

        if (backupDir.exists() && backupDir.isDirectory()) {
            // Only names with both the backup prefix and .zip count, so other files in the folder
            // are left out.
            File[] files = backupDir.listFiles((dir, name) ->
                    name.startsWith(BACKUP_FILE_PREFIX) && name.endsWith(BACKUP_FILE_EXTENSION));

            if (files != null) {
                for (File file : files) {
                    backupFiles.add(file);
                }
            }
        }

        // Empty when the folder is missing or holds no backups; the order is whatever listFiles
        // gave, not sorted by time.
        return backupFiles;
    }
}
