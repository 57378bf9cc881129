/*
 * Wraps android.util.Log and prefixes every tag, so that all SDK lines share one prefix; for
 * example, the tag PluginHostCompat becomes GlobalSDK-PluginHostCompat.
 */
package com.valmelor.globalsdk.util;

import android.util.Log;

/**
 * <pre>
 *     desc   : SDK日志
 * </pre>
 */
public final class Logger {

    private static final String PREFIX = "GlobalSDK-";

    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(PREFIX + tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(PREFIX + tag, message);
    }
}
