/*
 * Keeps privacy consent in a private SharedPreferences file. The consent dialog cannot be
 * cancelled, so the user must press one of its two buttons.
 */
package com.calvivex.log.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.calvivex.log.R;

/**
 * 隐私政策弹窗；同意后记下，之后的启动不再询问
 */
public class PrivacyPolicyManager {
    private static final String PREFS_NAME = "privacy_policy";
    private static final String KEY_AGREED = "agreed";

    public static boolean isPrivacyAgreed(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }

    public static void showPrivacyDialog(Activity activity, Runnable onAgree, Runnable onDisagree) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .create();
        view.findViewById(R.id.button_agree).setOnClickListener(v -> {
            // apply updates the in-memory value at once, so isPrivacyAgreed already returns true
            // inside onAgree.
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply();
            dialog.dismiss();
            onAgree.run();
        });
        view.findViewById(R.id.button_disagree).setOnClickListener(v -> {
            // Disagreeing stores nothing, so the next check still finds no consent.
            dialog.dismiss();
            onDisagree.run();
        });
        dialog.show();
    }
}
