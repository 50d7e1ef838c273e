/** Stand-in for QMUI Android 1.x (com.qmuiteam:qmui, not served here before its AndroidX 2.x): only the members this app calls. */
package com.qmuiteam.qmui.util;

import android.view.View;

public class QMUIViewHelper {
    public static int generateViewId() {
        return View.generateViewId();
    }
}
