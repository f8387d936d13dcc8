/*
 * Wraps one private SharedPreferences file as a process-wide singleton. Reads default to an empty
 * string, so an unset key and a stored empty value look the same.
 */
package com.ellelix.zcgamesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's settings, kept in SharedPreferences. */
public class ConfigUtil {
    private static ConfigUtil instance;
    private final SharedPreferences prefs;

    private ConfigUtil(Context context) {
        // Holding the application context keeps the singleton from pinning the activity that first
        // created it.
        prefs = context.getApplicationContext().getSharedPreferences("zcgamesdk", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigUtil ins(Context context) {
        if (instance == null) {
            instance = new ConfigUtil(context);
        }
        return instance;
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
