package com.ellelix.zcgamesdk.util;

public class Constant {
    /** The SDK's name, sent in the APPNAME header. */
    public static final String APP_NAME = "zcgamesdk";
}
