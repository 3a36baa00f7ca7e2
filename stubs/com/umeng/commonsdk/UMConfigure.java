/*
 * Stand-in for the Umeng analytics SDK's configuration entry point. The SDK is not on Maven
 * Central and is an outside analytics service, so this only records, in the log, that the app
 * set it up.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType) {
        Log.i("UMConfigure", "init " + context.getPackageName() + " deviceType=" + deviceType);
    }
}
