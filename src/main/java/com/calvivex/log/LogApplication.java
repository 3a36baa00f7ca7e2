package com.calvivex.log;

import android.app.Application;

import com.calvivex.log.utils.MMKVManager;
import com.calvivex.log.utils.UmengManager;

/**
 * Sets up MMKV and the analytics before the first activity needs them.
 */
public class LogApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MMKVManager.init(this);
        UmengManager.init(this);
    }
}
