package com.quavimex.android.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * MD5 of the UTF-8 text as 32 lowercase hex digits.
     */
    public static String get32MD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The middle 16 digits of the 32-digit MD5.
     */
    public static String get16MD5String(String text) {
        return get32MD5String(text).substring(8, 24);
    }

    /**
     * The 32-digit MD5 in upper case.
     */
    public static String get32MD53String(String text) {
        return get32MD5String(text).toUpperCase();
    }
}
