package com.calvivex.log;

import static com.calvivex.log.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host here (see README): launches the manifest's launcher
 * activity, agrees to the privacy dialog, follows each started activity and prints what the
 * screen shows. Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            System.out.println("== " + intent.getComponent().getShortClassName());
            Activity started = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            activity = started;
            waitFor(() -> started.isFinishing() || ShadowDialog.getLatestDialog() != null
                    || shadowOf(started).peekNextStartedActivity() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println(TestSupport.shownText(dialog.getWindow().getDecorView()));
                System.out.println("-> " + context.getString(R.string.agree_and_continue));
                dialog.findViewById(R.id.button_agree).performClick();
            }
            intent = shadowOf(started).getNextStartedActivity();
        }
        waitFor(() -> true);
        System.out.println(TestSupport.shownText(activity.getWindow().getDecorView()));
    }
}
