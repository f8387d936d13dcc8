package com.ellelix.zcgamesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ellelix.zcgamesdk.http.ZCHttpEngine;

public class Util {
    public enum AgentType {
        NORMAL_AGENT
    }

    /** The id of the app's resource of this type and name, 0 when there is none. */
    public static int getIdByName(String type, String name) {
        // Needs ZCHttpEngine.setContext first; before that the context is null and this throws.
        Context context = ZCHttpEngine.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdByName(String type, String name, AgentType agentType) {
        return getIdByName(type, name);
    }

    public static boolean isWifiConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only Wi-Fi counts: mobile data or no network gives false. Reading the network needs
        // ACCESS_NETWORK_STATE.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int screenWidth() {
        // Pixels in the current orientation, so width and height swap when the screen turns.
        return ZCHttpEngine.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return ZCHttpEngine.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int statusBarHeight() {
        Context context = ZCHttpEngine.getContext();
        // Reads the platform's own dimen; where it is not defined, the result is 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    public static String getTimeMillis() {
        // Milliseconds since the epoch as decimal text, not seconds.
        return String.valueOf(System.currentTimeMillis());
    }

    /** The device id, empty where the app may not read it. */
    public static String getIMEI(Context context) {
        try {
            // getDeviceId needs phone-state permission; a denial throws SecurityException, which
            // gives "".
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The OAID comes from the device maker's ad-id service, which is not part of this build: it is
     * always empty here.
     */
    public static String getOaid(Context context) {
        return "";
    }
}
