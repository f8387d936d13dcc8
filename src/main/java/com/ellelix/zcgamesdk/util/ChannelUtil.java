/*
 * Reads the ZC_CHANNEL string from the app's manifest meta-data, giving an empty string on any
 * miss instead of null.
 */
package com.ellelix.zcgamesdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {
    /** The app's channel: the manifest's meta-data ZC_CHANNEL, empty when it has none. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all.
            return info.metaData == null ? "" : info.metaData.getString("ZC_CHANNEL", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
