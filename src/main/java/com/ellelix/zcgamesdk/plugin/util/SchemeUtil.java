package com.ellelix.zcgamesdk.plugin.util;

import android.net.Uri;

public class SchemeUtil {
    /**
     * A link from an SDK page in the form Uri.parse and an ACTION_VIEW intent take: trimmed, with
     * spaces and other characters a URI may not hold percent-encoded, and escapes already there kept.
     */
    public static String formatUriFromSDK(String url) {
        return Uri.encode(url.trim(), ":/?#[]@!$&'()*+,;=%");
    }
}
