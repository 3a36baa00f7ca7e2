/*
 * Robolectric tests of the splash screen's consent dialog and of MainActivity's bottom navigation,
 * each on a fresh database. launch builds SplashActivity and waits until it either finishes or
 * shows a dialog. Within one test, a later launch sees the choice an earlier one stored, which is
 * how the consent tests check what was kept.
 */
package com.calvivex.log.ui;

import static com.calvivex.log.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import androidx.fragment.app.Fragment;

import com.calvivex.log.R;
import com.calvivex.log.TestSupport;
import com.calvivex.log.ui.fragments.AchievementFragment;
import com.calvivex.log.ui.fragments.DiaryFragment;
import com.calvivex.log.ui.fragments.FinanceFragment;
import com.calvivex.log.ui.fragments.GoalFragment;
import com.calvivex.log.ui.fragments.ProfileFragment;
import com.calvivex.log.ui.fragments.TodoFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public final TestRule freshDatabase = TestSupport.freshDatabase();

    private SplashActivity launch() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // A finishing splash means it went straight on; a dialog means it is asking for consent.
        waitFor(() -> controller.get().isFinishing() || ShadowDialog.getLatestDialog() != null);
        return controller.get();
    }

    @Test
    public void firstLaunchAsksForConsentAndAgreeingOpensTheDiaryPage() {
        SplashActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_agree).performClick();

        // Agreeing starts MainActivity and finishes the splash in the same click.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the very intent the splash started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The fragment is added after setup, so the container is polled until it has one; the
        // first page is DiaryFragment.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DiaryFragment);

        // A later launch goes straight on.
        ShadowDialog.reset();
        SplashActivity second = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashGoesOnWhenTheLogoFadeEndsBeforeItsTimer() {
        // The activity is resumed but not yet visible, so the fade can be stepped by hand before
        // the looper runs.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create().start().resume();
        Animation fade = controller.get().findViewById(R.id.imageView).getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Two transformation steps, at now and 1000 ms later, carry the fade past its end before
        // any timer has run.
        fade.getTransformation(now, new Transformation());
        fade.getTransformation(now + 1000, new Transformation());
        controller.visible();
        // One second on the looper must then leave the consent dialog showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningFinishesWithoutMainActivity() {
        SplashActivity splash = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_disagree).performClick();
        assertTrue(splash.isFinishing());
        // No next activity: declining never opens MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Consent was not stored: the next launch asks again.
        ShadowDialog.reset();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachNavigationItemShowsItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        // Items and pages pair by index; diary, the starting page, comes last so every selection
        // is a change.
        int[] items = {R.id.navigation_finance, R.id.navigation_voice, R.id.navigation_todo,
                R.id.navigation_profile, R.id.navigation_diary};
        Class<?>[] pages = {FinanceFragment.class, GoalFragment.class, TodoFragment.class,
                ProfileFragment.class, DiaryFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            // waitFor with a true condition skips its loop and only idles the main looper once.
            waitFor(() -> true);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(pages[i], shown.getClass());
            // Each shown page must also be visible, not only attached.
            assertEquals(View.VISIBLE, shown.getView().getVisibility());
        }
    }

    @Test
    public void tabSwitchFromAProfileSubPageLeavesNothingForBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.navigation_profile);
        // The profile page's views appear only after its fragment is attached.
        waitFor(() -> main.findViewById(R.id.layout_achievements) != null);
        main.findViewById(R.id.layout_achievements).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AchievementFragment);

        navigation.setSelectedItemId(R.id.navigation_finance);
        waitFor(() -> true);
        // Back after switching tabs from the achievement page must not return to it: one child in
        // the container, still FinanceFragment, and the activity finishing.
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> true);
        ViewGroup container = main.findViewById(R.id.fragment_container);
        assertEquals(1, container.getChildCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FinanceFragment);
        assertTrue(main.isFinishing());
    }
}
