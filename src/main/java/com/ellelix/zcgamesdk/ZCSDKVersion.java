/*
 * Reports the SDK's version, a single fixed string constant.
 */
package com.ellelix.zcgamesdk;

public class ZCSDKVersion {
    private static final String SDK_VERSION = "1.0.0";

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
