/*
 * Uses the same bottom-sheet frame and slide and fade animations as the item sheet, but the caller
 * supplies the panel's content. inflateContentView inflates a layout into the panel and hands a
 * view to a CustomListener for setup; subclasses can fill the panel through createCustomView or
 * getPanelView instead. The constructor hides the keyboard and builds the frame, and showMenu and
 * dismissMenu animate and flip mDismissed. Within this class only the background view uses this
 * class as its click listener.
 */
package com.quavimex.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.quavimex.android.R;
import com.quavimex.android.widget.pickerview.listener.CustomListener;

/**
 * 底部分页框
 */
public class CustomActionSheetDialog extends Dialog implements View.OnClickListener {

    private static final int BG_VIEW_ID = 10;

    private static final int TRANSLATE_DURATION = 300;

    private static final int ALPHA_DURATION = 300;

    private Context mContext;

    private CustomListener mListener;

    private View mView;

    private View mBg;

    private LinearLayout mPanel;

    private View mContentView;

    private boolean isCancel = true;

    private boolean mCancelableOnTouchOutside;

    private boolean mDismissed = true;

    /**
     * Last layout id given to inflateContentView; -1 means none.
     */
    private int layoutRes = -1;

    public CustomActionSheetDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
        this.initViews();
        Window w = this.getWindow();
        w.setGravity(Gravity.BOTTOM);
        ColorDrawable dw = new ColorDrawable();
        dw.setAlpha(0);
        w.setBackgroundDrawable(dw);
        w.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = -1;
        lp.height = -2;
    }

    private Animation createAlphaInAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(ALPHA_DURATION);
        return animation;
    }

    private Animation createAlphaOutAnimation() {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(ALPHA_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    private Animation createTranslationInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(TRANSLATE_DURATION);
        return animation;
    }

    private Animation createTranslationOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        animation.setDuration(TRANSLATE_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Same frame as the item sheet, but the panel background is transparent and all content comes
     * from outside.
     */
    public View createView() {
        FrameLayout parent = new FrameLayout(mContext);
        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        parentParams.gravity = Gravity.BOTTOM;
        parent.setLayoutParams(parentParams);

        mBg = new View(mContext);
        mBg.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBg.setId(BG_VIEW_ID);
        mBg.setOnClickListener(this);

        mPanel = new LinearLayout(mContext);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.BOTTOM;
        mPanel.setLayoutParams(contentParams);
        mPanel.setOrientation(LinearLayout.VERTICAL);

        parent.addView(mBg);
        parent.addView(mPanel);

        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        mPanel.setBackgroundDrawable(dw);
        return parent;
    }

    private void onDismiss() {
        mPanel.startAnimation(this.createTranslationOutAnimation());
        mBg.startAnimation(this.createAlphaOutAnimation());
    }

    /**
     * Posts dismiss() after the slide time on a Handler tied to the calling thread's Looper and
     * sets mDismissed right away, so repeated calls do nothing.
     */
    public void dismissMenu() {
        if (mDismissed) {
            return;
        }
        this.onDismiss();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomActionSheetDialog.this.dismiss();
            }
        }, TRANSLATE_DURATION);
        mDismissed = true;
    }

    /**
     * Runs from the constructor, so an override of createCustomView executes before the subclass's
     * own constructor body and field initializers; mPanel already exists at that point.
     */
    public void initViews() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            View view = ((Activity) mContext).getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        mView = this.createView();
        this.createCustomView();
    }

    /**
     * Exposes the panel so callers or subclasses can add their own content.
     */
    public ViewGroup getPanelView() {
        return mPanel;
    }

    /**
     * A second tap during the slide-out has no effect, because dismissMenu returns early once
     * mDismissed is set.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == BG_VIEW_ID && !mCancelableOnTouchOutside) {
            return;
        }
        this.dismissMenu();
        isCancel = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.dismissMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inflates only when a listener is given and layoutRes is not -1. Because mPanel is passed as
     * the parent, the layout is attached to it and inflate returns the panel itself, so
     * customLayout receives the panel rather than the layout's own root; each call appends another
     * copy.
     */
    public CustomActionSheetDialog inflateContentView(int layoutRes, CustomListener listener) {
        this.layoutRes = layoutRes;
        this.mListener = listener;
        if (mListener != null && layoutRes != -1) {
            View root = LayoutInflater.from(mContext).inflate(layoutRes, mPanel);
            mListener.customLayout(root);
        }
        return this;
    }

    public CustomActionSheetDialog setCancelableOnTouchMenuOutside(boolean cancelable) {
        this.mCancelableOnTouchOutside = cancelable;
        return this;
    }

    /**
     * Does nothing while the sheet is showing; otherwise it shows the window with the prebuilt
     * frame, animates it in and clears mDismissed.
     */
    public void showMenu() {
        if (!mDismissed) {
            return;
        }
        this.show();
        this.getWindow().setContentView(mView);
        // The entry animations replace the slide-out and fade-out that a dismissal leaves behind.
        mPanel.startAnimation(this.createTranslationInAnimation());
        mBg.startAnimation(this.createAlphaInAnimation());
        mDismissed = false;
    }

    /**
     * Hook for subclasses, called at the end of initViews during construction; it does nothing
     * here.
     */
    protected void createCustomView() {
    }
}
