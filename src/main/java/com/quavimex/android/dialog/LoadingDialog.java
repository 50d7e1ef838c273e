/*
 * Shows a modal wait indicator from R.layout.layout_loading, using either the default loading
 * style or the one given. A field mirrors setCanceledOnTouchOutside and also decides whether the
 * back key closes the dialog; both constructors leave it false.
 */
package com.quavimex.android.dialog;

import android.app.Dialog;
import android.content.Context;

import com.quavimex.android.R;

/**
 * 显示弹出的等待框
 */
public class LoadingDialog extends Dialog {

    private Context mContext;

    private boolean CanceledOnTouchOutside = false;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        this.mContext = context;
        this.setContentView(R.layout.layout_loading);
        this.setCanceledOnTouchOutside(true);
        this.setCanceledOnTouchOutside(false);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
        this.setContentView(R.layout.layout_loading);
        this.setCanceledOnTouchOutside(true);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Also records the value so onBackPressed can check it.
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        CanceledOnTouchOutside = cancel;
    }

    /**
     * The back press is ignored unless touch-outside cancelling is on, so by default the dialog
     * stays until code dismisses it.
     */
    @Override
    public void onBackPressed() {
        if (CanceledOnTouchOutside) {
            super.onBackPressed();
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
