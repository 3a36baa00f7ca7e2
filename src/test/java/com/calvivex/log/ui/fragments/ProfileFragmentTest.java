/*
 * Exercises the profile page and the achievement, backup and export pages opened from it. The
 * @Before method stores two diaries and one transaction of 18, then builds MainActivity and
 * switches to the profile item. open clicks an entry and waits until fragment_container holds the
 * expected fragment class. The tests check achievement progress from that data, a backup's create,
 * share, restore and delete cycle, the spreadsheets the export page writes, and that leaving a
 * page while its background work runs throws nothing and still leaves one file behind.
 */
package com.calvivex.log.ui.fragments;

import static com.calvivex.log.TestSupport.onBackground;
import static com.calvivex.log.TestSupport.shownText;
import static com.calvivex.log.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.TestSupport;
import com.calvivex.log.adapter.AchievementAdapter;
import com.calvivex.log.model.Achievement;
import com.calvivex.log.model.AppDatabase;
import com.calvivex.log.model.Diary;
import com.calvivex.log.model.Transaction;
import com.calvivex.log.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Rule
    public final TestRule freshDatabase = TestSupport.freshDatabase();

    private MainActivity main;
    private AppDatabase database;

    @Before
    public void showProfileWithData() {
        // Data is stored before the activity exists so every page sees it on its first load.
        database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        onBackground(() -> {
            for (String title : new String[]{"第一篇", "第二篇"}) {
                Diary diary = new Diary();
                diary.setTitle(title);
                diary.setContent("内容" + title);
                diary.setDate(new Date());
                diary.setMood("开心");
                diary.setWeather("晴");
                database.diaryDao().insert(diary);
            }
            Transaction transaction = new Transaction();
            transaction.setAmount(18);
            transaction.setCategory("餐饮");
            transaction.setDescription("午饭");
            transaction.setDate(new Date());
            // The insert's result is returned only because onBackground needs a value.
            return database.transactionDao().insert(transaction);
        });
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_profile);
        waitFor(() -> main.findViewById(R.id.layout_export) != null);
    }

    private Fragment shownPage() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Clicks a profile entry and waits until the container holds a fragment of the given class.
     */
    private void open(int entry, Class<? extends Fragment> page) {
        main.findViewById(entry).performClick();
        waitFor(() -> page.isInstance(shownPage()));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void achievementsShowProgressAndAnnounceEachUnlockOnce() {
        open(R.id.layout_achievements, AchievementFragment.class);
        RecyclerView list = main.findViewById(R.id.achievement_recycler_view);
        AchievementAdapter adapter = (AchievementAdapter) list.getAdapter();
        // Polls until all 8 achievements are listed and the second is unlocked; the unlock state
        // is computed after the page opens.
        waitFor(() -> adapter.getCurrentList().size() == 8 && adapter.getCurrentList().get(1).isUnlocked());
        List<Achievement> shown = adapter.getCurrentList();
        // Unlocked first.
        assertEquals("[日记新手, 记账新手]", Arrays.toString(new String[]{shown.get(0).getName(), shown.get(1).getName()}));
        Achievement diaries = shown.stream().filter(a -> a.getName().equals("日记达人")).findFirst().get();
        // Progress counts the two stored diaries against a target of 10.
        assertEquals(2, diaries.getProgress());
        assertEquals(10, diaries.getMaxProgress());
        waitFor(() -> shownText(list).contains("日记新手\n写下第一篇日记\n1 / 1"));

        // Counts every dialog shown so far that holds the unlock message. A count of 2 means each
        // of the two unlocks was announced exactly once.
        long announced = ShadowDialog.getShownDialogs().stream()
                .map(dialog -> shownText(dialog.getWindow().getDecorView()))
                .filter(text -> text.contains("恭喜您解锁了成就")).count();
        assertEquals(2, announced);

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor(() -> adapter.getCurrentList().size() == 4);
        assertTrue(adapter.getCurrentList().stream().allMatch(a -> a.getName().contains("日记")));

        // Back from the achievement page must return to ProfileFragment.
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> shownPage() instanceof ProfileFragment);
    }

    @Test
    public void backupIsCreatedSharedRestoredAndDeleted() {
        open(R.id.layout_backup_restore, BackupRestoreFragment.class);
        RecyclerView list = main.findViewById(R.id.recycler_backups);
        main.findViewById(R.id.button_create_backup).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 1);
        // Backup file names start with calvivex_backup_.
        assertTrue(shownText(list).startsWith("calvivex_backup_"));

        list.getChildAt(0).findViewById(R.id.button_share).performClick();
        // Sharing starts a chooser that wraps an intent. Its EXTRA_STREAM must be a content Uri
        // from the app's FileProvider authority, not a file path.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.calvivex.log.fileprovider", shared.getAuthority());

        // The tables are emptied first, so a diary count of 2 afterwards can only come from the
        // restore.
        onBackground(() -> {
            database.clearAllTables();
            return null;
        });
        list.getChildAt(0).findViewById(R.id.button_restore).performClick();
        confirm();
        waitFor(() -> "恢复成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> onBackground(() -> database.diaryDao().getDiaryCount()) == 2);

        list.getChildAt(0).findViewById(R.id.button_delete).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 0);
    }

    /** Confirms, leaves the page as Back does once the work has started, and waits for its thread. */
    private void confirmThenLeave() throws InterruptedException {
        // Snapshot of live threads, so only threads started by the confirmation are joined below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        View progress = main.findViewById(R.id.progress_bar);
        confirm();
        for (int task = 0; task < 100 && progress.getVisibility() != View.VISIBLE; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        main.getOnBackPressedDispatcher().onBackPressed();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(30_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingWhileABackupOrExportRunsIsHarmless() throws Exception {
        // Collects exceptions from any thread instead of letting them go unseen. The previous
        // handler is restored in the finally block.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            open(R.id.layout_backup_restore, BackupRestoreFragment.class);
            main.findViewById(R.id.button_create_backup).performClick();
            confirmThenLeave();
            open(R.id.layout_export, ExportFragment.class);
            main.findViewById(R.id.button_export_diary).performClick();
            confirmThenLeave();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), uncaught);
        // Leaving must not stop the work: exactly one backup file and one export file must exist.
        assertEquals(1, new File(main.getExternalFilesDir(null), "CalviVexBackup").list().length);
        assertEquals(1, new File(main.getExternalFilesDir(null), "exports").list().length);
    }

    @Test
    public void exportWritesReadableSpreadsheets() throws Exception {
        open(R.id.layout_export, ExportFragment.class);
        RecyclerView list = main.findViewById(R.id.recycler_exports);
        main.findViewById(R.id.button_export_diary).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 1);
        main.findViewById(R.id.button_export_finance).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 2);

        // Sorting by path puts the diary export before the finance export, and the checks below
        // read them in that order.
        File[] files = new File(main.getExternalFilesDir(null), "exports").listFiles();
        Arrays.sort(files);
        try (HSSFWorkbook diaries = new HSSFWorkbook(new FileInputStream(files[0]))) {
            Sheet sheet = diaries.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means a header row plus the two diaries, and 1
            // below means a header plus the one transaction.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("标题", sheet.getRow(0).getCell(1).getStringCellValue());
            assertTrue(sheet.getRow(1).getCell(4).getStringCellValue().startsWith("内容"));
        }
        try (HSSFWorkbook finance = new HSSFWorkbook(new FileInputStream(files[1]))) {
            Sheet sheet = finance.getSheetAt(0);
            assertEquals(1, sheet.getLastRowNum());
            assertEquals("支出", sheet.getRow(1).getCell(1).getStringCellValue());
            // The amount is written as a string with two decimals, so 18 becomes 18.00.
            assertEquals("18.00", sheet.getRow(1).getCell(3).getStringCellValue());
        }

        main.findViewById(R.id.button_diary_start_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A start date of 2099-01-01 comes after the end date. Exporting is then refused with a
        // toast and no confirmation dialog opens.
        picker.updateDate(2099, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.button_export_diary).performClick();
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());

        // Deleting one export after confirmation leaves one file listed.
        list.getChildAt(0).findViewById(R.id.button_delete).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 1);
    }
}
