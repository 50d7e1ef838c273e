/** Stand-in for QMUI Android 1.x (com.qmuiteam:qmui, not served here before its AndroidX 2.x): only the members this app calls. */
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;

/** The dialog type QMUI's action listeners receive. */
public class QMUIDialog extends Dialog {
    public QMUIDialog(Context context) { super(context); }
}
