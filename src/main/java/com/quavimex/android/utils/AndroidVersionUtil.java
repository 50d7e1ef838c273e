/*
 * Answers API-level checks against the running device's SDK_INT; the two constants are fixed once,
 * when the class loads.
 */
package com.quavimex.android.utils;

import android.os.Build;

public class AndroidVersionUtil {

    public static final boolean HAS_SDKVERSION_16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    public static final boolean HAS_SDKVERSION_21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * A translucent status bar exists from KitKat (API 19) on.
     */
    public static boolean supportTranslucent() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
