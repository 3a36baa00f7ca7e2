/*
 * Robolectric tests of the to-do screen. Before each test, MainActivity is built, the bottom
 * navigation is switched to the to-do tab, and the test waits for the to-do list view to appear.
 * Tests then add, tick, edit and delete entries through the floating add button and the dialogs it
 * opens, and read the results back from the list's rows. The row helper finds an entry by its
 * title, save fills in and confirms the open dialog, and addTwo adds one high-priority entry with
 * a deadline and one low-priority entry without.
 */
package com.calvivex.log.ui.fragments;

import static com.calvivex.log.TestSupport.shownText;
import static com.calvivex.log.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.TestSupport;
import com.calvivex.log.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TodoFragmentTest {
    @Rule
    public final TestRule freshDatabase = TestSupport.freshDatabase();

    private MainActivity main;
    private RecyclerView list;

    @Before
    public void showTodos() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab is switched.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_todo);
        // The list is looked up only after this wait, since its view may not exist right after the
        // tab is selected.
        waitFor(() -> main.findViewById(R.id.todo_recycler_view) != null);
        list = main.findViewById(R.id.todo_recycler_view);
    }

    private View row(String title) {
        // Only rows the RecyclerView has currently laid out are counted, which is enough for the
        // two entries these tests use.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.text_todo_title)).getText().toString())) {
                return row;
            }
        }
        // A missing title fails the test and reports what the list shows, so calling row alone is
        // an assertion that the entry exists.
        throw new AssertionError("no row " + title + " in " + shownText(list));
    }

    /** Fills the open to-do dialog and saves it; with a deadline, picks 2030-06-15. */
    private AlertDialog save(String title, int priority, boolean deadline) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_todo_title)).setText(title);
        ((RadioGroup) dialog.findViewById(R.id.radio_group_priority)).check(priority);
        if (deadline) {
            dialog.findViewById(R.id.button_todo_deadline).performClick();
            // DatePicker months are zero-based, so updateDate(2030, 5, 15) picks June 15, which
            // the first test expects to see as 2030-06-15.
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2030, 5, 15);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            // The picker must close before the to-do dialog is saved, or the chosen date could be
            // missing from the saved entry.
            waitFor(() -> !picker.isShowing());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog is returned so that callers can check it stayed open after a refused save.
        return dialog;
    }

    private void addTwo() {
        main.findViewById(R.id.fab_add_todo).performClick();
        save("交房租", R.id.radio_high, true);
        main.findViewById(R.id.fab_add_todo).performClick();
        save("整理书架", R.id.radio_low, false);
        waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void todosAreListedWithOrWithoutDeadline() {
        waitFor(() -> main.findViewById(R.id.text_no_todos).isShown());
        addTwo();
        assertFalse(main.findViewById(R.id.text_no_todos).isShown());
        TextView deadline = row("交房租").findViewById(R.id.text_todo_deadline);
        assertTrue(deadline.isShown());
        assertEquals("2030-06-15", deadline.getText().toString());
        assertFalse(row("整理书架").findViewById(R.id.text_todo_deadline).isShown());
    }

    @Test
    public void tickingCompletesAndDimsTheTodo() {
        addTwo();
        CheckBox checkBox = row("整理书架").findViewById(R.id.checkbox_todo);
        checkBox.setPressed(true); // the adapter reports taps only
        checkBox.performClick();
        // A ticked entry's title is dimmed to alpha 0.5, while the test also checks that the other
        // entry keeps exactly 1.0.
        waitFor(() -> row("整理书架").findViewById(R.id.text_todo_title).getAlpha() == 0.5f);
        assertTrue(((CheckBox) row("整理书架").findViewById(R.id.checkbox_todo)).isChecked());
        assertEquals(1.0f, row("交房租").findViewById(R.id.text_todo_title).getAlpha(), 0.0f);
    }

    @Test
    public void todoIsEditedAndDeleted() {
        addTwo();
        row("交房租").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Opening an existing entry fills the dialog with its stored title and priority.
        assertEquals("交房租", ((EditText) dialog.findViewById(R.id.edit_todo_title)).getText().toString());
        assertEquals(R.id.radio_high, ((RadioGroup) dialog.findViewById(R.id.radio_group_priority)).getCheckedRadioButtonId());
        save("交水电费", R.id.radio_high, false);
        waitFor(() -> shownText(list).contains("交水电费"));

        row("交水电费").performLongClick();
        // A long click asks for confirmation, and the positive button performs the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1);
        row("整理书架");
    }

    @Test
    public void emptyTitleIsRefused() {
        main.findViewById(R.id.fab_add_todo).performClick();
        // A title of a single space is treated as empty, so the dialog stays open and shows the
        // empty-title error.
        AlertDialog dialog = save(" ", R.id.radio_medium, false);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.error_empty_title),
                ((EditText) dialog.findViewById(R.id.edit_todo_title)).getError().toString());
        waitFor(() -> true);
        assertEquals(0, list.getChildCount());
    }
}
