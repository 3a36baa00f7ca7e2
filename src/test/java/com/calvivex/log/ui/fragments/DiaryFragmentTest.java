/*
 * Drives the diary page of MainActivity under Robolectric, with the freshDatabase rule wrapped
 * around each test. Each test seeds diaries through showDiaryPage, which inserts them on a
 * background thread before building the activity, so the rows exist when the list first loads.
 * Helpers then click a row, pick an entry from that row's options dialog, run AddDiaryActivity
 * from the intent the fragment started, and hand its result back to main. The fields main, list
 * and editorStarted are shared between helpers, so startedEditor must run before finish.
 * Assertions check both the shown views and the stored rows read through getAllDiariesSync.
 */
package com.calvivex.log.ui.fragments;

import static com.calvivex.log.TestSupport.onBackground;
import static com.calvivex.log.TestSupport.shownText;
import static com.calvivex.log.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.TestSupport;
import com.calvivex.log.model.AppDatabase;
import com.calvivex.log.model.Diary;
import com.calvivex.log.ui.AddDiaryActivity;
import com.calvivex.log.ui.MainActivity;
import com.calvivex.log.viewmodel.DiaryViewModel;
import com.google.android.material.chip.Chip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DiaryFragmentTest {
    /**
     * Built by showDiaryPage. Every helper reads views from it, so each test calls showDiaryPage
     * before anything else.
     */
    private MainActivity main;
    /**
     * Only the first child is ever used by chooseOption. The tests that use the options dialog
     * therefore seed a single diary.
     */
    private RecyclerView list;

    @Rule
    public final TestRule freshDatabase = TestSupport.freshDatabase();

    /**
     * Inserts the given diaries before the activity exists, then polls until the list has one row
     * per diary. For example, two diaries make it wait for a child count of 2, and no arguments
     * make it wait for an empty list.
     */
    private void showDiaryPage(Diary... stored) {
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The lambda returns null only because onBackground takes a task that yields a value; the
        // value is ignored here.
        onBackground(() -> {
            for (Diary diary : stored) {
                database.diaryDao().insert(diary);
            }
            return null;
        });
        // setup() moves the activity through create, start and resume, so the fragment's views can
        // be looked up right away.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.diary_recycler_view);
        // The list fills after setup() returns, so the row count is polled with waitFor rather
        // than asserted once.
        waitFor(() -> list.getChildCount() == stored.length);
    }

    /**
     * Mood and weather are fixed so that the detail test can look for them in the dialog text.
     */
    private static Diary diary(String title, String content, Date date) {
        Diary diary = new Diary();
        diary.setTitle(title);
        diary.setContent(content);
        diary.setDate(date);
        diary.setMood("难过");
        diary.setWeather("雨");
        return diary;
    }

    /** Opens the row's options and picks one: 0 edit, 1 delete, 2 encrypt or decrypt. */
    private void chooseOption(int index) {
        // Always acts on the first row. The index picks an item of the dialog in the order given
        // in the comment above.
        list.getChildAt(0).findViewById(R.id.button_diary_more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Runs AddDiaryActivity as started by the fragment, lets it fill the form, and hands its result back. */
    private AddDiaryActivity startedEditor() {
        // Takes the request the fragment made with startActivityForResult, and fails unless it
        // targets AddDiaryActivity.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddDiaryActivity.class.getName(), started.intent.getComponent().getClassName());
        // The editor is built from the very intent the fragment sent, so it sees the same extras.
        // The edit tests depend on this to get a prefilled form.
        AddDiaryActivity editor = Robolectric.buildActivity(AddDiaryActivity.class, started.intent).setup().get();
        waitFor(() -> true);
        // Kept so that finish can answer this same request.
        editorStarted = started;
        return editor;
    }

    /**
     * Written by startedEditor and read by finish; it is meaningless until an editor has been
     * started.
     */
    private ShadowActivity.IntentForResult editorStarted;

    /**
     * Saves the form, checks that the editor closed with RESULT_OK, then gives main RESULT_OK with
     * no data for the original request. The two activities were built separately, so receiveResult
     * is what passes the result across.
     */
    private void finish(AddDiaryActivity editor) {
        editor.findViewById(R.id.button_save_diary).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(editorStarted.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void writtenDiaryIsListedWithMoodAndPicture() throws Exception {
        showDiaryPage();
        main.findViewById(R.id.fab_add_diary).performClick();
        AddDiaryActivity editor = startedEditor();
        EditText title = editor.findViewById(R.id.edit_diary_title);

        // Saving with an empty title must set the field error and keep the editor open before any
        // valid save is tried.
        editor.findViewById(R.id.button_save_diary).performClick();
        assertEquals(editor.getString(R.string.error_empty_title), title.getError().toString());
        assertFalse(editor.isFinishing());

        title.setText("春游");
        ((EditText) editor.findViewById(R.id.edit_diary_content)).setText("去了公园");
        ((Spinner) editor.findViewById(R.id.spinner_diary_mood)).setSelection(0);
        // The chooser intent is answered with a file Uri. The picked file only needs to exist;
        // this test checks where the picture ends up, not that it decodes.
        editor.findViewById(R.id.button_add_image).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        File picked = new File(editor.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Exactly one file in the external pictures directory after the pick, and its absolute
        // path is what the stored diary must hold.
        File[] pictures = editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(editor.findViewById(R.id.frame_selected_image).isShown());
        finish(editor);

        waitFor(() -> list.getChildCount() == 1);
        Chip mood = list.getChildAt(0).findViewById(R.id.chip_diary_mood);
        assertEquals("开心", mood.getText().toString());
        assertEquals(main.getColor(R.color.happy), mood.getChipBackgroundColor().getDefaultColor());
        RecyclerView media = list.getChildAt(0).findViewById(R.id.media_recycler_view);
        assertTrue(media.isShown());
        assertEquals(1, media.getAdapter().getItemCount());
        // get(0) is the new diary because this test started with an empty page and saved only one.
        Diary stored = onBackground(() -> AppDatabase.getInstance(main).diaryDao().getAllDiariesSync()).get(0);
        assertEquals(pictures[0].getAbsolutePath(), stored.getImagePath());
    }

    @Test
    public void previewLoadsAPictureGivenAsUri() throws Exception {
        // A real 8 by 8 PNG is encoded here because the preview must actually load it into a
        // drawable.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Diary diary = diary("分享的图", "别的应用给的图片", new Date());
        // The image path is stored as a file Uri string rather than as a plain absolute path as in
        // the first test.
        diary.setImagePath(Uri.fromFile(png).toString());
        showDiaryPage(diary);
        RecyclerView media = list.getChildAt(0).findViewById(R.id.media_recycler_view);
        // Passes only once the preview row exists and its ImageView holds a drawable.
        waitFor(() -> media.getChildCount() == 1
                && ((ImageView) media.getChildAt(0).findViewById(R.id.image_media_preview)).getDrawable() != null);
    }

    @Test
    public void rowOpensDetailAndCanBeEditedAndDeleted() {
        // GregorianCalendar months start at 0, so month 4 is May and the detail must show
        // 2024年05月01日.
        showDiaryPage(diary("周末", "下雨在家", new GregorianCalendar(2024, 4, 1, 10, 0).getTime()));
        list.getChildAt(0).performClick();
        String detail = shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (String shown : new String[]{"周末", "下雨在家", "2024年05月01日", "难过", "雨"}) {
            assertTrue(detail, detail.contains(shown));
        }
        // Dismissed so the detail dialog does not stay open beneath the options dialog that opens
        // next.
        ShadowDialog.getLatestDialog().dismiss();

        chooseOption(0);
        AddDiaryActivity editor = startedEditor();
        EditText title = editor.findViewById(R.id.edit_diary_title);
        // The editor fills its form after it starts, so the prefilled title is polled for.
        waitFor(() -> "周末".equals(title.getText().toString()));
        title.setText("雨天");
        finish(editor);
        waitFor(() -> shownText(list).contains("雨天"));

        chooseOption(1);
        // Deletion only goes through after the positive button of the confirmation dialog is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void searchAndDateFilterNarrowTheList() {
        showDiaryPage(diary("爬山", "山顶看日出", new GregorianCalendar(2024, 4, 1, 9, 0).getTime()),
                diary("读书", "读完一本小说", new GregorianCalendar(2024, 4, 2, 21, 0).getTime()));
        EditText search = main.findViewById(R.id.edit_text_search);
        // Two successive queries act like typing. With 小说 only the second diary matches, through
        // its content.
        search.setText("小");
        search.setText("小说");
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(shownText(list).contains("读书"));
        // Each keystroke only changes the query of the one list the page observes.
        DiaryViewModel viewModel = new ViewModelProvider(main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).get(DiaryViewModel.class);
        // Reads private fields by name. Renaming diaries in DiaryViewModel, or a change to
        // mObservers in the lifecycle library, breaks this check without any change in behaviour.
        LiveData<?> diaries = ReflectionHelpers.getField(viewModel, "diaries");
        assertEquals(1, ((SafeIterableMap<?, ?>) ReflectionHelpers.getField(diaries, "mObservers")).size());

        // An empty query must bring back both rows.
        search.setText("");
        waitFor(() -> list.getChildCount() == 2);

        main.findViewById(R.id.button_filter).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May, so only the diary dated 2024-05-01 09:00 stays; the one on May 2 is
        // filtered out.
        picker.updateDate(2024, 4, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(shownText(list).contains("爬山"));
    }

    /**
     * Pass null as the confirmation for dialogs that ask for one password only, such as unlocking.
     * Only the first field is filled then.
     */
    private void enterPasswords(String password, String confirmation) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.edit_password)).setText(password);
        if (confirmation != null) {
            ((TextView) dialog.findViewById(R.id.edit_confirm_password)).setText(confirmation);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void encryptedDiaryOpensOnlyWithItsPassword() {
        showDiaryPage(diary("秘密", "只给自己看", new Date()));
        chooseOption(2);
        // Mismatched passwords must set an error on the confirmation field. The next call reads
        // the latest alert dialog again, which is this one as long as the mismatch opened no new
        // dialog.
        enterPasswords("1234", "4321");
        EditText confirmation = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_confirm_password);
        assertEquals(main.getString(R.string.error_password_mismatch), confirmation.getError().toString());
        enterPasswords("1234", "1234");
        assertEquals(main.getString(R.string.diary_encrypted), ShadowToast.getTextOfLatestToast());
        // The encrypted flag is set in storage after the toast, so it is polled. After that, the
        // stored content must no longer contain the plain text.
        waitFor(() -> onBackground(() -> AppDatabase.getInstance(main).diaryDao().getAllDiariesSync()).get(0).isEncrypted());
        assertFalse(storedDiary().getContent().contains("只给自己看"));

        chooseOption(2);
        // On an encrypted diary the same option asks for one password, so no confirmation is
        // entered.
        enterPasswords("0000", null);
        assertEquals(main.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());

        chooseOption(2);
        enterPasswords("1234", null);
        String detail = shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The trailing newline makes the match fail if anything follows the plain content in the
        // same text.
        assertTrue(detail, detail.contains("只给自己看\n"));
    }

    /**
     * The first stored row. The tests that use it seed a single diary.
     */
    private Diary storedDiary() {
        return onBackground(() -> AppDatabase.getInstance(main).diaryDao().getAllDiariesSync()).get(0);
    }

    /**
     * Encrypts the first row with the same password in both fields, then waits until the stored
     * row is flagged as encrypted.
     */
    private void encryptWith(String password) {
        chooseOption(2);
        enterPasswords(password, password);
        waitFor(() -> storedDiary().isEncrypted());
    }

    @Test
    public void viewAndEditRefuseAWrongPassword() {
        showDiaryPage(diary("秘密心事", "其实我很想换一份工作", new Date()));
        encryptWith("abc123");

        // Tapping an encrypted row asks for a password instead of showing the detail at once.
        list.getChildAt(0).performClick();
        enterPasswords("000000", null);
        assertEquals(main.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertFalse(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("其实我很想换一份工作"));

        chooseOption(0);
        enterPasswords("999999", null);
        // A wrong password must not start the editor at all.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void editingAnEncryptedDiaryKeepsItEncrypted() {
        showDiaryPage(diary("秘密心事", "其实我很想换一份工作", new Date()));
        encryptWith("abc123");

        chooseOption(0);
        // The edit option first asks for the password, and only then starts the editor.
        enterPasswords("abc123", null);
        AddDiaryActivity editor = startedEditor();
        EditText content = editor.findViewById(R.id.edit_diary_content);
        // The decrypted content arrives after the editor starts, so it waits for a non-empty
        // field.
        waitFor(() -> content.length() > 0);
        assertEquals("其实我很想换一份工作", content.getText().toString());
        content.append("，明天去面试");
        // The stored ciphertext is saved before the save so the wait below can tell when the row
        // has been rewritten.
        String before = storedDiary().getContent();
        finish(editor);
        // Waits until the stored content has changed and the list shows that stored content as it
        // is, which must still be encrypted text.
        waitFor(() -> !storedDiary().getContent().equals(before) && shownText(list).contains(storedDiary().getContent()));
        assertTrue(storedDiary().checkPassword("abc123"));

        list.getChildAt(0).performClick();
        enterPasswords("abc123", null);
        String detail = shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(detail, detail.contains("其实我很想换一份工作，明天去面试\n"));
    }
}
