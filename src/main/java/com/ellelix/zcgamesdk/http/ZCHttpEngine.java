package com.ellelix.zcgamesdk.http;

import android.content.Context;

/** Holds the application context the SDK's init hands it. */
public class ZCHttpEngine {
    private static Context context;

    public static void setContext(Context context) {
        // Keeps the application context, not the activity passed in, so a finished activity is not
        // held; a null context throws here.
        ZCHttpEngine.context = context.getApplicationContext();
    }

    /**
     * Null until setContext runs; Util's resource and screen helpers read it.
     */
    public static Context getContext() {
        return context;
    }
}
