/*
 * Keeps a first-launch flag in MMKV's default store. It reads true until setLaunched writes false,
 * and init must run before either call.
 */
package com.calvivex.log.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;

/**
 * 启动状态存储，基于 MMKV；init 由 LogApplication 调用
 */
public class MMKVManager {
    private static final String KEY_FIRST_LAUNCH = "is_first_launch";

    public static void init(Context context) {
        MMKV.initialize(context);
    }

    public static boolean isFirstLaunch() {
        return MMKV.defaultMMKV().decodeBool(KEY_FIRST_LAUNCH, true);
    }

    public static void setLaunched() {
        MMKV.defaultMMKV().encode(KEY_FIRST_LAUNCH, false);
    }
}
