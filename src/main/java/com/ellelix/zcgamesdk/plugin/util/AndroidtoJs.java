package com.ellelix.zcgamesdk.plugin.util;

import android.content.Context;

/** The object an SDK page reaches as "kepan"; it offers the page no method yet. */
public class AndroidtoJs {
    /**
     * The context is neither kept nor read, so the object holds no state.
     */
    public AndroidtoJs(Context context) {
    }
}
