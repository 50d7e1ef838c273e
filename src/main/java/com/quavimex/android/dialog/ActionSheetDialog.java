/*
 * Builds and runs a bottom sheet of text buttons. It has a dimmed background that catches taps, an
 * optional caller-supplied title view, one button per item with separator lines, and a cancel
 * button below. The constructor hides the soft keyboard, reads theme styling into an Attributes
 * holder and builds the empty frame. addItems then fills the panel, using whatever title view and
 * cancel text were set before it. showMenu and dismissMenu play slide and fade animations and flip
 * mDismissed, which onClick and the back key check so that each opening closes only once. Item
 * taps reach MenuItemClickListener with the zero-based item index after the slide-out delay.
 */
package com.quavimex.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.quavimex.android.R;

import java.util.Arrays;
import java.util.List;

/**
 * 底部分页框
 */
public class ActionSheetDialog extends Dialog implements View.OnClickListener {

    /**
     * Background and title ids stay below CANCEL_BUTTON_ID, so onClick can never confuse them with
     * the cancel or item ids.
     */
    private static final int BG_VIEW_ID = 10;

    private static final int TITLE_VIEW_ID = 11;

    /**
     * Cancel button id and base for item ids: item i gets 101 + i, and onClick subtracts 101 to
     * recover the position, e.g. the third item has id 103 and reports position 2.
     */
    private static final int CANCEL_BUTTON_ID = 100;

    /**
     * Slide time in ms, also used as the delay before dismiss() and before the item callback, so
     * both wait for the slide-out to end.
     */
    private static final int TRANSLATE_DURATION = 300;

    private static final int ALPHA_DURATION = 300;

    /**
     * Labels from the last addItems call in display order; the positions passed to the listener
     * index into this list.
     */
    private List<String> items;

    private Context mContext;

    private MenuItemClickListener mListener;

    private View mView;

    private View mBg;

    private LinearLayout mPanel;

    /**
     * Optional header view; it is only added, and only shifts the first item's background from top
     * to middle, if it is set before addItems.
     */
    private View mTitle;

    /**
     * Read when addItems builds the cancel button, so later changes do not reach a button that
     * already exists.
     */
    private String cancelTitle = "";

    private boolean isCancel = true;

    /**
     * When false, which is the default, taps on the dimmed background are ignored.
     */
    private boolean mCancelableOnTouchOutside;

    /**
     * True while the sheet is hidden or sliding away; it starts true so the first showMenu goes
     * through, and it keeps showMenu, dismissMenu and onClick from acting twice.
     */
    private boolean mDismissed = true;

    private Attributes mAttrs;

    /**
     * Views are built before the window is set up; the window is pinned to the bottom with a fully
     * transparent background and no decor padding, and its width and height are set to -1 and -2,
     * the MATCH_PARENT and WRAP_CONTENT values.
     */
    public ActionSheetDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        mContext = context;
        initViews();
        Window w = getWindow();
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

    /**
     * fillAfter keeps the background invisible during the wait between the animation's end and the
     * delayed dismiss().
     */
    private Animation createAlphaOutAnimation() {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(ALPHA_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Moves the panel up from one full height of itself below its place (y delta 1.0 relative to
     * self) to its layout position.
     */
    private Animation createTranslationInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(TRANSLATE_DURATION);
        return animation;
    }

    /**
     * Reverse of the slide-in; fillAfter holds the panel below the edge until the delayed
     * dismiss() removes the window.
     */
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
     * Appends views to mPanel in this order: the title with a 1 px separator, the item buttons,
     * then the cancel button offset by cancelButtonMarginTop. With no items it returns before
     * adding anything, the cancel button included. Each call appends, so a second addItems adds a
     * second set of items and a second cancel button.
     */
    private void createItems() {
        int padding = this.dp2px(15F, mContext);
        int topMargin = this.dp2px(20F, mContext);
        if (items == null || items.size() <= 0) {
            return;
        }
        if (mTitle != null) {
            ViewCompat.setBackground(mTitle, mAttrs.titleBackground);
            // The caller's id is overwritten with TITLE_VIEW_ID, and the view is disabled so it
            // does not react to taps; onClick also gives this id no callback.
            mTitle.setId(TITLE_VIEW_ID);
            mTitle.setEnabled(false);
            mTitle.setOnClickListener(this);
            LayoutParams params = this.createButtonLayoutParams();
            mPanel.addView(mTitle, params);

            View line = new View(mContext);
            line.setBackgroundColor(mAttrs.lineColor);
            LayoutParams lineParams = this.createButtonLayoutParams();
            lineParams.height = 1;
            lineParams.width = LayoutParams.MATCH_PARENT;
            mPanel.addView(line, lineParams);
        }
        int len = items.size();
        for (int i = 0; i < len; i++) {
            Button button = new Button(mContext);
            // Clears the default state-driven animator that buttons get from Lollipop on, so
            // pressed state shows only through the background drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.setStateListAnimator(null);
            }
            button.setAllCaps(false);
            button.setId(i + CANCEL_BUTTON_ID + 1);
            button.setOnClickListener(this);
            // getOtherButtonBg reads only the array length. Each button gets its own copy of the
            // drawable, so pressed states are not shared.
            ViewCompat.setBackground(button, this.getOtherButtonBg(items.toArray(new String[items.size()]), i).getConstantState().newDrawable(mContext.getResources()));
            button.setText(items.get(i));
            button.setTextColor(mAttrs.otherButtonTextColor);
            // Attributes stores the size already converted to pixels, hence COMPLEX_UNIT_PX.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAttrs.actionSheetTextSize);

            LayoutParams params = this.createButtonLayoutParams();
            // Spacing goes only between items, not above the first one; the default is 0 px.
            if (i > 0) {
                params.topMargin = mAttrs.otherButtonSpacing;
            }

            mPanel.addView(button, params);
            // A separator follows every item except the last, so three items get two 1 px lines.
            if (i != len - 1) {
                View line = new View(mContext);
                line.setBackgroundColor(mAttrs.lineColor);
                LayoutParams lineParams = this.createButtonLayoutParams();
                lineParams.height = 1;
                lineParams.width = LayoutParams.MATCH_PARENT;
                mPanel.addView(line, lineParams);
            }
        }

        // cancel button
        Button button = new Button(mContext);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAttrs.actionSheetTextSize);
        button.setAllCaps(false);
        button.setId(CANCEL_BUTTON_ID);
        ViewCompat.setBackground(button, mAttrs.cancelButtonBackground);
        button.setText(cancelTitle);
        button.setTextColor(mAttrs.cancelButtonTextColor);
        button.setOnClickListener(this);

        LayoutParams params = this.createButtonLayoutParams();
        params.topMargin = mAttrs.cancelButtonMarginTop;
        mPanel.addView(button, params);

        // Panel background and padding, equal on all four sides, come from the theme or from the
        // Attributes defaults.
        ViewCompat.setBackground(mPanel, mAttrs.background);
        mPanel.setPadding(mAttrs.padding, mAttrs.padding, mAttrs.padding, mAttrs.padding);
    }

    /**
     * Full-screen FrameLayout holding the background view, which catches outside taps, with the
     * vertical panel on top anchored to the bottom; the panel starts empty until createItems fills
     * it.
     */
    private View createView() {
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

        return parent;
    }

    /**
     * Full width and content height; each view gets a fresh instance because callers then change
     * its margins or height.
     */
    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reads ActionSheet styleable values from the theme's actionSheetStyle, with no AttributeSet
     * passed. A drawable replaces its default only when it is non-null, and colors and sizes pass
     * the current default as the fallback, so anything the theme leaves out keeps the value from
     * the Attributes constructor.
     */
    private Attributes readAttribute() {
        Attributes attrs = new Attributes(mContext);

        TypedArray a = mContext.getTheme().obtainStyledAttributes(
                null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);

        Drawable background = a.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
        if (background != null) {
            attrs.background = background;
        }

        Drawable cancelButtonBackground = a.getDrawable(R.styleable.ActionSheet_actionSheetCancelButtonBackground);
        if (cancelButtonBackground != null) {
            attrs.cancelButtonBackground = cancelButtonBackground;
        }

        Drawable otherButtonTopBackground = a.getDrawable(R.styleable.ActionSheet_actionSheetOtherButtonTopBackground);
        if (otherButtonTopBackground != null) {
            attrs.otherButtonTopBackground = otherButtonTopBackground;
        }

        Drawable otherButtonMiddleBackground = a.getDrawable(R.styleable.ActionSheet_actionSheetOtherButtonMiddleBackground);
        if (otherButtonMiddleBackground != null) {
            attrs.otherButtonMiddleBackground = otherButtonMiddleBackground;
        }

        Drawable otherButtonBottomBackground = a.getDrawable(R.styleable.ActionSheet_actionSheetOtherButtonBottomBackground);
        if (otherButtonBottomBackground != null) {
            attrs.otherButtonBottomBackground = otherButtonBottomBackground;
        }

        Drawable otherButtonSingleBackground = a.getDrawable(R.styleable.ActionSheet_actionSheetOtherButtonSingleBackground);
        if (otherButtonSingleBackground != null) {
            attrs.otherButtonSingleBackground = otherButtonSingleBackground;
        }

        Drawable titleBackground = a.getDrawable(R.styleable.ActionSheet_actionSheetTitleBackground);
        if (titleBackground != null) {
            attrs.titleBackground = titleBackground;
        }

        attrs.cancelButtonTextColor = a.getColor(R.styleable.ActionSheet_actionSheetCancelButtonTextColor, attrs.cancelButtonTextColor);

        attrs.otherButtonTextColor = a.getColor(R.styleable.ActionSheet_actionSheetOtherButtonTextColor, attrs.otherButtonTextColor);

        attrs.actionSheetTitleTextColor = a.getColor(R.styleable.ActionSheet_actionSheetTitleTextColor, attrs.actionSheetTitleTextColor);

        attrs.lineColor = a.getColor(R.styleable.ActionSheet_actionSheetLineColor, attrs.lineColor);

        attrs.padding = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetPadding, attrs.padding);

        attrs.otherButtonSpacing = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetOtherButtonSpacing, attrs.otherButtonSpacing);

        attrs.cancelButtonMarginTop = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetCancelButtonMarginTop, attrs.cancelButtonMarginTop);

        attrs.actionSheetTextSize = a.getDimension(R.styleable.ActionSheet_actionSheetTextSize, attrs.actionSheetTextSize);

        // Recycled once every value has been copied out; nothing reads the array afterwards.
        a.recycle();
        return attrs;
    }

    /**
     * Null or empty input leaves the sheet unchanged; set the title view and cancel title first,
     * because createItems reads them during this call.
     */
    public ActionSheetDialog addItems(String... items) {
        if (items == null || items.length == 0) {
            return this;
        }
        this.items = Arrays.asList(items);
        createItems();
        return this;
    }

    /**
     * Starts the exit animations only; dismissMenu removes the window separately.
     */
    private void onDismiss() {
        mPanel.startAnimation(this.createTranslationOutAnimation());
        mBg.startAnimation(this.createAlphaOutAnimation());
    }

    /**
     * Starts the exit animations, then posts dismiss() after TRANSLATE_DURATION on a Handler tied
     * to the calling thread's Looper, so it must be called from a thread that has one, usually the
     * UI thread. mDismissed is set right away, so calls during the slide do nothing.
     */
    public void dismissMenu() {
        if (mDismissed) {
            return;
        }
        this.onDismiss();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionSheetDialog.this.dismiss();
            }
        }, TRANSLATE_DURATION);
        mDismissed = true;
    }

    /**
     * The context is cast to Activity whenever the input method is active, so it must be an
     * Activity in that case; mAttrs is read here before createItems needs it.
     */
    public void initViews() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            View view = ((Activity) mContext).getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        mAttrs = this.readAttribute();
        mView = this.createView();
    }

    /**
     * Every tap that passes the two guards closes the sheet. Background, title and cancel taps
     * stop there, while any other id also calls the listener after the same delay as the
     * dismissal, e.g. id 102 reports position 1.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == BG_VIEW_ID && !mCancelableOnTouchOutside) {
            return;
        }
        // A tap while the sheet slides away is ignored, so an item fires once.
        if (mDismissed) {
            return;
        }
        this.dismissMenu();
        if (mListener != null && id != BG_VIEW_ID && id != TITLE_VIEW_ID && id != CANCEL_BUTTON_ID) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.onItemClick(id - CANCEL_BUTTON_ID - 1);
                }
            }, TRANSLATE_DURATION);
        }
        isCancel = false;
    }

    /**
     * Consumes the first back press and runs the animated close instead of the Dialog's immediate
     * one; key repeats and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.dismissMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resolves the string resource through the dialog's context and delegates to the String
     * overload.
     */
    public ActionSheetDialog setCancelButtonTitle(int resId) {
        return this.setCancelButtonTitle(mContext.getString(resId));
    }

    public ActionSheetDialog setCancelButtonTitle(String title) {
        this.cancelTitle = title;
        return this;
    }


    /**
     * Read at tap time, so it can be changed while the sheet is showing.
     */
    public ActionSheetDialog setCancelableOnTouchMenuOutside(boolean cancelable) {
        this.mCancelableOnTouchOutside = cancelable;
        return this;
    }

    /**
     * Read only when an item is tapped, so it may be set before or after addItems; with null, item
     * taps just close the sheet.
     */
    public ActionSheetDialog setItemClickListener(MenuItemClickListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Takes effect only when called before addItems.
     */
    public ActionSheetDialog setTitleView(View title) {
        this.mTitle = title;
        return this;
    }

    /**
     * Does nothing while the sheet is already showing. Otherwise it shows the window, installs the
     * frame built in the constructor as content and plays the slide-up and fade-in, and then
     * clears mDismissed so taps, the back key and dismissMenu can act.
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
     * Converts dp to px using the display density and truncates the result, e.g. 15 dp at density
     * 1.5 gives 22.5, returned as 22.
     */
    public static int dp2px(float dp, Context context) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    /**
     * A single item gets the single background, or the bottom one when a title is present. With
     * more items, the first gets top (middle under a title), the last gets bottom and the rest get
     * middle, e.g. three items with no title give top, middle, bottom.
     */
    private Drawable getOtherButtonBg(String[] items, int index) {
        if (items.length == 1) {
            return mTitle == null ? mAttrs.otherButtonSingleBackground : mAttrs.otherButtonBottomBackground;
        } else if (items.length == 2) {
            return index == 0 ? mTitle == null ? mAttrs.otherButtonTopBackground : mAttrs.otherButtonMiddleBackground : mAttrs.otherButtonBottomBackground;
        } else {
            return index == 0 ? mTitle == null ? mAttrs.otherButtonTopBackground : mAttrs.otherButtonMiddleBackground : index == items.length - 1 ? mAttrs.otherButtonBottomBackground : mAttrs.otherButtonMiddleBackground;
        }
    }

    /**
     * Styling holder whose constructor sets built-in defaults; readAttribute then overrides fields
     * from the theme.
     */
    private class Attributes {

        private Drawable background;

        private Drawable cancelButtonBackground;

        private Drawable otherButtonTopBackground;

        private Drawable otherButtonMiddleBackground;

        private Drawable otherButtonBottomBackground;

        private Drawable otherButtonSingleBackground;

        private Drawable titleBackground;

        private int cancelButtonTextColor;

        private int otherButtonTextColor;

        private int actionSheetTitleTextColor;

        private int lineColor;

        private int padding;

        private int otherButtonSpacing;

        private int cancelButtonMarginTop;

        private float actionSheetTextSize;

        private Context mContext;

        public Attributes(Context context) {
            mContext = context;
            background = new ColorDrawable(Color.TRANSPARENT);
            cancelButtonBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_single_android);
            otherButtonTopBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_top_android);
            otherButtonMiddleBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_middle_android);
            otherButtonBottomBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_bottom_android);
            otherButtonSingleBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_single_android);
            titleBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_title_android);

            cancelButtonTextColor = Color.parseColor("#333333");
            otherButtonTextColor = Color.parseColor("#333333");
            actionSheetTitleTextColor = Color.parseColor("#999999");
            lineColor = ContextCompat.getColor(context, R.color.qmui_config_color_separator);

            // Sizes are stored in pixels, e.g. at density 2.0 the padding is 20 px and the text
            // size 32 px.
            padding = dp2px(10, mContext);
            otherButtonSpacing = dp2px(0, mContext);
            cancelButtonMarginTop = dp2px(10, mContext);
            actionSheetTextSize = dp2px(16, mContext);
        }
    }

    /**
     * position is the zero-based index into the items passed to addItems.
     */
    public interface MenuItemClickListener {
        void onItemClick(int position);
    }
}
