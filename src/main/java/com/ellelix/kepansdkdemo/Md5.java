package com.ellelix.kepansdkdemo;

import com.ellelix.zcgamesdk.util.MD5Util;

import java.security.NoSuchAlgorithmException;

/**
 * Delegates to MD5Util.MD5, which turns a missing MD5 algorithm into IllegalStateException.
 */
public class Md5 {
    /** The lower-case hex MD5 of s's UTF-8 bytes. */
    public static String getMD5(String s) throws NoSuchAlgorithmException {
        return MD5Util.MD5(s);
    }
}
