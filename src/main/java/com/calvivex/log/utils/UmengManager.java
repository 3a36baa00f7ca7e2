/*
 * Static wrappers over the Umeng analytics SDK: init sets it up for a phone device, onFeatureUse
 * logs every feature under one event id with the name as its value, and the page calls mark a
 * page's start and end.
 */
package com.calvivex.log.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟统计；init 由 LogApplication 调用
 */
public class UmengManager {
    private static final String EVENT_FEATURE_USE = "feature_use";

    public static void init(Context context) {
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE);
    }

    /**
     * 记录功能使用，name 如 "diary"、"finance"
     */
    public static void onFeatureUse(Context context, String name) {
        MobclickAgent.onEvent(context, EVENT_FEATURE_USE, name);
    }

    public static void onPageStart(String name) {
        MobclickAgent.onPageStart(name);
    }

    public static void onPageEnd(String name) {
        MobclickAgent.onPageEnd(name);
    }
}
