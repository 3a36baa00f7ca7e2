/*
 * Robolectric tests of the view models and the backup helper against the real Room database. The
 * freshDatabase rule wipes the singleton before @Before reopens it, so each test starts empty.
 * Work happens on the app's own threads, so results are read through follow's observers or
 * onBackground. They are awaited with waitFor, which runs the main looper until the condition
 * holds.
 */
package com.calvivex.log.model;

import static com.calvivex.log.TestSupport.onBackground;
import static com.calvivex.log.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.lifecycle.LiveData;

import com.calvivex.log.TestSupport;
import com.calvivex.log.util.BackupHelper;
import com.calvivex.log.viewmodel.GoalViewModel;
import com.calvivex.log.viewmodel.StatisticsViewModel;
import com.calvivex.log.viewmodel.TodoViewModel;
import com.calvivex.log.viewmodel.TransactionViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDatabase database;

    @Rule
    public final TestRule freshDatabase = TestSupport.freshDatabase();

    @Before
    public void openDatabase() {
        // JUnit runs the rule's before step ahead of this, so getInstance builds a new database on
        // an empty file.
        database = AppDatabase.getInstance(app);
    }

    /** The latest value of a LiveData, kept up to date by an observer. */
    private static <T> AtomicReference<T> follow(LiveData<T> liveData) {
        AtomicReference<T> latest = new AtomicReference<>();
        // observeForever keeps the LiveData active without a lifecycle owner, so its query keeps
        // running and every emission lands in the reference.
        liveData.observeForever(latest::set);
        return latest;
    }

    @Test
    public void goalIsCheckedInOncePerDayAndMovesBetweenLists() throws Exception {
        GoalViewModel viewModel = new GoalViewModel(app);
        AtomicReference<List<Goal>> active = follow(viewModel.getActiveGoals());
        AtomicReference<List<Goal>> completed = follow(viewModel.getCompletedGoals());

        // A blank title is rejected before any background work, so the error and the false status
        // can be read at once.
        viewModel.addGoal("  ", "", null);
        assertEquals("目标标题不能为空", viewModel.getErrorMessage().getValue());
        assertFalse(viewModel.getOperationSuccess().getValue());

        viewModel.addGoal("跑步", "每天五公里", null);
        waitFor(() -> active.get() != null && active.get().size() == 1);
        viewModel.checkInGoal(active.get().get(0));
        // The check-in is written on a background thread; the list re-emits with new objects, so
        // the goal is read again after the wait.
        waitFor(() -> active.get().get(0).getTotalDays() == 1);
        Goal checkedIn = active.get().get(0);
        assertTrue(checkedIn.isCheckedInToday());

        // A second check-in on the same day is refused at once; checkedIn, the emitted copy, still
        // counts one day.
        viewModel.checkInGoal(checkedIn);
        assertEquals("今天已经打过卡了", viewModel.getErrorMessage().getValue());
        assertEquals(1, checkedIn.getTotalDays());

        viewModel.toggleGoalStatus(checkedIn);
        waitFor(() -> active.get().isEmpty() && completed.get().size() == 1);
        // The toggled goal is taken from the completed list, the copy that knows it is completed.
        viewModel.toggleGoalStatus(completed.get().get(0));
        waitFor(() -> active.get().size() == 1 && completed.get().isEmpty());

        // The first goal earns its achievement, stored once.
        waitFor(() -> viewModel.getNewAchievement().getValue() != null);
        assertEquals("目标达人", viewModel.getNewAchievement().getValue().getName());
        // The event and the stored row are awaited separately, as the test does not rely on one
        // coming before the other.
        waitFor(() -> !onBackground(() -> database.achievementDao().getAllAchievementsList()).isEmpty());
        List<Achievement> stored = onBackground(() -> database.achievementDao().getAllAchievementsList());
        // One row after adding, checking in and toggling twice shows the achievement was stored
        // once.
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isUnlocked());

        // Each new goal checks once: when the achievement goes later, as a restore may remove it,
        // no check left from earlier goals puts it back.
        viewModel.addGoal("读书", "", null);
        waitFor(() -> active.get().size() == 2);
        onBackground(() -> {
            database.achievementDao().delete(stored.get(0));
            return null;
        });
        // A second of real time with the looper running gives any queued check the chance to
        // rewrite the row; the table must still be empty after it.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(onBackground(() -> database.achievementDao().getAllAchievementsList()).isEmpty());
    }

    @Test
    public void completingATodoMovesItToTheCompletedList() {
        TodoViewModel viewModel = new TodoViewModel(app);
        AtomicReference<List<Todo>> uncompleted = follow(viewModel.getUncompletedTodos());
        AtomicReference<List<Todo>> completed = follow(viewModel.getCompletedTodos());
        AtomicReference<Integer> count = follow(viewModel.getUncompletedTodoCount());

        Todo todo = new Todo();
        todo.setTitle("买牛奶");
        todo.setDescription("");
        todo.setPriority("高");
        viewModel.insert(todo);
        // Both the count and the status must have arrived before the status is checked.
        waitFor(() -> count.get() != null && count.get() == 1 && viewModel.getOperationStatus().getValue() != null);
        assertTrue(viewModel.getOperationStatus().getValue());

        viewModel.updateCompletedStatus(uncompleted.get().get(0).getId(), true);
        waitFor(() -> count.get() == 0);
        assertTrue(uncompleted.get().isEmpty());
        assertEquals("买牛奶", completed.get().get(0).getTitle());
        assertTrue(viewModel.getOperationStatus().getValue());

        // An id that no row has changes nothing, and says so.
        viewModel.updateCompletedStatus(9999, false);
        // The status goes from true to false, so this wait ends only once the failed update has
        // reported.
        waitFor(() -> !viewModel.getOperationStatus().getValue());
    }

    /**
     * Builds a transaction with an empty description and the given amount, category, date and
     * side.
     */
    private static Transaction transaction(double amount, String category, Date date, boolean income) {
        Transaction transaction = new Transaction();
        transaction.setAmount(amount);
        transaction.setCategory(category);
        transaction.setDescription("");
        transaction.setDate(date);
        transaction.setIncome(income);
        return transaction;
    }

    @Test
    public void statisticsCountOnlyTheRange() {
        TransactionViewModel transactions = new TransactionViewModel(app);
        AtomicReference<List<Transaction>> all = follow(transactions.getAllTransactions());
        // GregorianCalendar months count from zero: 4 is May and 5 is June.
        Date inRange = new GregorianCalendar(2024, 4, 10).getTime();
        transactions.insert(transaction(12.5, "餐饮", inRange, false));
        // 23:59 on 31 May lies before the range end of 23:59:59, so it counts; the 50 on 1 June is
        // outside.
        transactions.insert(transaction(7.5, "餐饮", new GregorianCalendar(2024, 4, 31, 23, 59).getTime(), false));
        transactions.insert(transaction(100, "工资", inRange, true));
        transactions.insert(transaction(50, "餐饮", new GregorianCalendar(2024, 5, 1).getTime(), false));
        waitFor(() -> all.get() != null && all.get().size() == 4);

        StatisticsViewModel statistics = new StatisticsViewModel(app);
        statistics.calculateStatistics(new GregorianCalendar(2024, 4, 1).getTime(),
                new GregorianCalendar(2024, 4, 31, 23, 59, 59).getTime());
        // The category map reaching one entry marks the calculation as done: expenses 12.5 + 7.5 =
        // 20, income 100, the June 50 dropped.
        waitFor(() -> statistics.getCategoryExpenses().getValue().size() == 1);
        assertEquals(20.0, statistics.getTotalExpense().getValue(), 0.001);
        assertEquals(100.0, statistics.getTotalIncome().getValue(), 0.001);
        assertEquals(Map.of("餐饮", 20.0), statistics.getCategoryExpenses().getValue());
        assertEquals(Map.of("工资", 100.0), statistics.getCategoryIncomes().getValue());

        // A range with nothing in it gives zero, not null.
        statistics.calculateStatistics(new GregorianCalendar(2020, 0, 1).getTime(),
                new GregorianCalendar(2020, 0, 2).getTime());
        // Waiting for the map to empty shows the second calculation replaced the first.
        waitFor(() -> statistics.getCategoryExpenses().getValue().isEmpty());
        assertEquals(0.0, statistics.getTotalExpense().getValue(), 0.0);
    }

    /**
     * Records the restore outcome; the fields are volatile so the test thread sees what the
     * callback thread wrote.
     */
    private static class RestoreResult implements BackupHelper.RestoreCallback {
        volatile Boolean success;
        volatile Exception failure;

        @Override
        public void onProgress(int current, int total, String message) {
        }

        @Override
        public void onRestoreSuccess() {
            success = true;
        }

        @Override
        public void onRestoreFailure(Exception e) {
            // failure is written before success, so once waitFor sees success set, failure is
            // visible too.
            failure = e;
            success = false;
        }
    }

    private BackupHelper backupHelper() {
        return new BackupHelper(app, new DiaryRepository(app), new TransactionRepository(app), new AchievementRepository(app));
    }

    private static File backUp(BackupHelper helper) {
        AtomicReference<File> backup = new AtomicReference<>();
        helper.createBackup(new BackupHelper.BackupCallback() {
            @Override
            public void onBackupSuccess(File backupFile) {
                backup.set(backupFile);
            }

            @Override
            public void onBackupFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        // The file arrives through the callback; waitFor keeps the looper turning until then.
        waitFor(() -> backup.get() != null);
        return backup.get();
    }

    private static RestoreResult restore(BackupHelper helper, File zip) {
        RestoreResult result = new RestoreResult();
        // restoreFromUri reads the zip through a file Uri; the result is awaited on the success
        // field, which is set on either outcome.
        helper.restoreFromUri(Uri.fromFile(zip), result);
        waitFor(() -> result.success != null);
        return result;
    }

    @Test
    public void backupRestoresRowsAndPictures() throws Exception {
        Diary diary = new Diary();
        diary.setTitle("春游");
        diary.setContent("去了公园");
        diary.setDate(new Date());
        diary.setMood("开心");
        diary.setWeather("晴");
        onBackground(() -> {
            database.diaryDao().insert(diary);
            database.transactionDao().insert(transaction(30, "交通", new Date(), false));
            return database.achievementDao().insert(new Achievement("日记新手", "写下第一篇日记", 1, new Date(), "diary"));
        });
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File picture = new File(pictures, "IMG_1.jpg");
        // A three-byte picture in the app's external Pictures folder, which the backup must carry
        // as media/pictures/IMG_1.jpg.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});

        BackupHelper helper = backupHelper();
        File backup = backUp(helper);
        try (ZipFile zip = new ZipFile(backup)) {
            assertNotNull(zip.getEntry("data.json"));
            assertNotNull(zip.getEntry("media/pictures/IMG_1.jpg"));
        }
        // getBackupFiles lists exactly the file just made.
        assertEquals(List.of(backup), helper.getBackupFiles());

        onBackground(() -> {
            // Tables are emptied and the picture deleted, so the restore below must bring back
            // rows and file alike.
            database.clearAllTables();
            return null;
        });
        assertTrue(picture.delete());
        // restore waits for the callback, so the checks below see the finished restore.
        RestoreResult restored = restore(helper, backup);
        assertTrue(String.valueOf(restored.failure), restored.success);
        // One achievement row, the one inserted before the backup.
        assertEquals(1, (int) onBackground(() -> database.achievementDao().getTotalAchievementCount()));
        List<Diary> diaries = onBackground(() -> database.diaryDao().getAllDiariesSync());
        assertEquals("春游", diaries.get(0).getTitle());
        assertEquals(30.0, onBackground(() -> database.transactionDao().getAllTransactionsSync()).get(0).getAmount(), 0.0);
        assertTrue(picture.exists());

        // A zip without data.json fails.
        File broken = new File(app.getCacheDir(), "broken.zip");
        // The zip holds only a picture entry, no data.json.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
            out.putNextEntry(new ZipEntry("media/pictures/x.jpg"));
            out.write(1);
            out.closeEntry();
        }
        RestoreResult failed = restore(helper, broken);
        assertFalse(failed.success);
        assertEquals("备份数据文件不存在", failed.failure.getMessage());
        // The failed restore left the restored diary in place.
        assertEquals(1, (int) onBackground(() -> database.diaryDao().getDiaryCount()));
    }

    @Test
    public void restoreReplacesDiariesAndTransactionsButKeepsGoals() throws Exception {
        onBackground(() -> {
            for (String title : new String[]{"春游记", "加班夜"}) {
                Diary diary = new Diary();
                diary.setTitle(title);
                diary.setContent(title);
                diary.setDate(new Date());
                database.diaryDao().insert(diary);
            }
            database.transactionDao().insert(transaction(30, "交通", new Date(), false));
            return database.goalDao().insert(new Goal("跑步", "每天五公里", new Date()));
        });
        BackupHelper helper = backupHelper();
        File backup = backUp(helper);
        onBackground(() -> {
            // After the backup, one diary goes and a 66 transaction comes, so the restore must
            // both re-add and remove rows.
            database.diaryDao().delete(database.diaryDao().getAllDiariesSync().get(0));
            return database.transactionDao().insert(transaction(66, "购物", new Date(), false));
        });

        // Twice: the second restore meets exactly the rows it writes.
        for (int i = 0; i < 2; i++) {
            // Each pass must end with the backup's two diaries and its single 30 transaction, with
            // the 66 one gone.
            RestoreResult restored = restore(helper, backup);
            assertTrue(String.valueOf(restored.failure), restored.success);
            assertEquals(2, (int) onBackground(() -> database.diaryDao().getDiaryCount()));
            List<Transaction> transactions = onBackground(() -> database.transactionDao().getAllTransactionsSync());
            assertEquals(1, transactions.size());
            assertEquals(30.0, transactions.get(0).getAmount(), 0.0);
        }
        // Goals are counted with raw SQL; the one goal from before the backup is neither dropped
        // nor doubled by two restores.
        try (Cursor goals = onBackground(() -> database.query("SELECT COUNT(*) FROM goals", null))) {
            goals.moveToFirst();
            assertEquals(1, goals.getInt(0));
        }

        // Rows the database refuses fail the restore, and the data stays as it was.
        File clash = new File(app.getCacheDir(), "clash.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(clash))) {
            out.putNextEntry(new ZipEntry("data.json"));
            // Both diaries carry id 7, so the second cannot be inserted next to the first.
            out.write("{\"version\":\"1.0\",\"diaries\":[{\"id\":7,\"title\":\"甲\"},{\"id\":7,\"title\":\"乙\"}]}"
                    .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        assertFalse(restore(helper, clash).success);
        // Still the two diaries from before: no rows written before the clash stayed.
        assertEquals(2, (int) onBackground(() -> database.diaryDao().getDiaryCount()));
    }
}
