package com.ellelix.zcgamesdk.util;

import android.util.Log;

/** The SDK's log, silent until the game enables it. */
public class Logger {
    /**
     * Off by default. It is static, so enabling it lasts for the whole process.
     */
    private static boolean enabled;

    public static void enabled(boolean enable) {
        enabled = enable;
    }

    public static boolean debug() {
        return enabled;
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
