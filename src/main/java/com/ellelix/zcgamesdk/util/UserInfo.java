package com.ellelix.zcgamesdk.util;

/** The signed-in user's session, kept in the SDK's settings. */
public class UserInfo {
    public static final String TOKEN = "token";

    public static String getToken(ConfigUtil cfg) {
        // Empty before the first sign-in, since ConfigUtil reads a missing key as "".
        return cfg.getString(TOKEN);
    }
}
