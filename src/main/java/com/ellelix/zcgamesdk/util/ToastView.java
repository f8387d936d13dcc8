/*
 * Shows a text as a short Android toast in the given context.
 */
package com.ellelix.zcgamesdk.util;

import android.content.Context;
import android.widget.Toast;

public class ToastView {
    public static void makeText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
