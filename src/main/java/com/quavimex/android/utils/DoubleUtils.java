package com.quavimex.android.utils;

import android.os.SystemClock;

public class DoubleUtils {

    private static final long TIME_SPAN = 800;

    private static long lastClickTime = 0;

    /**
     * True when called again within 800 ms of the last accepted click.
     */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < TIME_SPAN) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
