/*
 * Reads the device's model name and Android release string from android.os.Build.
 */
package com.ellelix.kepansdkdemo;

import android.os.Build;

public class SystemUtil {
    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
