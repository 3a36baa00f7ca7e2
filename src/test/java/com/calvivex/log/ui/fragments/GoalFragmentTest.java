/*
 * Exercises the goals page, reached through the navigation_voice item of the bottom navigation.
 * Goals are added through the dialog behind the add button and found among the visible rows by
 * title with row. They are then changed through each row's buttons, its popup menu, or the tab
 * bar, which splits goals between tab 0 and tab 1. Each step that changes goals is followed by
 * waitFor, because the list updates after the click has returned.
 */
package com.calvivex.log.ui.fragments;

import static com.calvivex.log.TestSupport.shownText;
import static com.calvivex.log.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.TestSupport;
import com.calvivex.log.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GoalFragmentTest {
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void showGoals() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_voice);
        // The add button exists only once the fragment is shown, so it is polled for before the
        // list is read.
        waitFor(() -> main.findViewById(R.id.fab_add_goal) != null);
        list = main.findViewById(R.id.recycler_view);
    }

    @Rule
    public final TestRule freshDatabase = TestSupport.freshDatabase();

    /**
     * Only submits the dialog. Callers wait for the toast or row they expect.
     */
    private void addGoal(String title) {
        main.findViewById(R.id.fab_add_goal).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_goal_title)).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches only the rows currently attached to the list. The error lists all shown text, so a
     * failure shows what was there instead.
     */
    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.text_goal_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + shownText(list));
    }

    private void selectTab(int position) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(position).select();
        waitFor(() -> true);
    }

    /**
     * Calls the popup's listener directly with the chosen item, taken from the shadow, rather than
     * clicking a menu row.
     */
    private void chooseFromMenu(String title, int itemId) {
        row(title).findViewById(R.id.button_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void goalsAreAddedWithTheFirstGoalsAchievement() {
        // With no goals, the empty-state text must be visible.
        waitFor(() -> main.findViewById(R.id.text_empty).isShown());
        // A title of spaces only is refused with a toast, so the title is checked after trimming.
        addGoal("  ");
        waitFor(() -> "目标标题不能为空".equals(ShadowToast.getTextOfLatestToast()));

        addGoal("跑步");
        // showedToast matches any toast shown so far, not just the latest. This means later toasts
        // cannot hide the achievement message.
        waitFor(() -> ShadowToast.showedToast("获得成就：目标达人"));
        addGoal("背单词");
        waitFor(() -> list.getChildCount() == 2);
        assertFalse(main.findViewById(R.id.text_empty).isShown());
        row("跑步");
        row("背单词");
    }

    @Test
    public void checkInShowsTheDayAndPausingMovesTheGoal() {
        addGoal("跑步");
        waitFor(() -> list.getChildCount() == 1);
        row("跑步").findViewById(R.id.button_checkin).performClick();
        // One check-in makes the day count 1.
        waitFor(() -> "1".equals(((TextView) row("跑步").findViewById(R.id.text_days_count)).getText().toString()));
        // The expected date uses the same pattern and default locale as the row text, which must
        // be the last_check_in label followed directly by it.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertTrue(shownText(row("跑步")).contains(main.getString(R.string.last_check_in) + today));
        // The button is disabled after checking in, so a second check-in on the same day is
        // impossible from the row.
        assertFalse(row("跑步").findViewById(R.id.button_checkin).isEnabled());

        // Toggling status removes the goal from tab 0's list; tab 1 shows it with the activate
        // label. Toggling again moves it back.
        row("跑步").findViewById(R.id.button_toggle_status).performClick();
        waitFor(() -> list.getChildCount() == 0);
        selectTab(1);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(main.getString(R.string.activate_goal),
                ((TextView) row("跑步").findViewById(R.id.button_toggle_status)).getText().toString());
        row("跑步").findViewById(R.id.button_toggle_status).performClick();
        waitFor(() -> list.getChildCount() == 0);
        selectTab(0);
        waitFor(() -> list.getChildCount() == 1);
    }

    @Test
    public void menuRenamesAndDeletesTheGoal() {
        addGoal("跑步");
        waitFor(() -> list.getChildCount() == 1);
        chooseFromMenu("跑步", R.id.action_edit_goal);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText title = dialog.findViewById(R.id.edit_goal_title);
        assertEquals("跑步", title.getText().toString());
        title.setText("晨跑");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Renaming must show the new title in the list.
        waitFor(() -> shownText(list).contains("晨跑"));

        chooseFromMenu("晨跑", R.id.action_delete_goal);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the only goal must bring back the empty-state text.
        waitFor(() -> list.getChildCount() == 0 && main.findViewById(R.id.text_empty).isShown());
    }
}
