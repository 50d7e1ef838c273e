/** Stand-in for QMUI Android 1.x (com.qmuiteam:qmui, not served here before its AndroidX 2.x): only the members this app calls. */
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A title bar: buttons stacked from the left and from the right edge, a centred title (or any
 * centre view) kept clear of the buttons, and a 1px separator line along the bottom. Texts are
 * dark on a light background colour and white on a dark one.
 */
public class QMUITopBar extends RelativeLayout {
    private static final int TEXT_COLOR = 0xFF333333, SEPARATOR_COLOR = 0xFFDEE0E2;

    private final LinearLayout mLeft, mRight;
    private TextView mTitleView;
    private View mCenterView;
    private final Paint mSeparatorPaint = new Paint();
    private boolean mSeparatorEnabled = true;

    public QMUITopBar(Context context) { this(context, null); }

    public QMUITopBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public QMUITopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMinimumHeight(dp(56));
        setWillNotDraw(false);
        mSeparatorPaint.setColor(SEPARATOR_COLOR);
        mLeft = addSide(ALIGN_PARENT_LEFT);
        mRight = addSide(ALIGN_PARENT_RIGHT);
    }

    private LinearLayout addSide(int rule) {
        LinearLayout side = new LinearLayout(getContext());
        side.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(rule);
        addView(side, lp);
        return side;
    }

    public TextView setTitle(int resId) {
        return setTitle(getContext().getString(resId));
    }

    public TextView setTitle(String title) {
        if (mTitleView == null) {
            mTitleView = new TextView(getContext());
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mTitleView.setTextColor(textColor());
            mTitleView.setSingleLine();
            mTitleView.setEllipsize(TextUtils.TruncateAt.END);
            mTitleView.setGravity(Gravity.CENTER);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT);
            addView(mTitleView, lp);
        }
        mTitleView.setText(title);
        return mTitleView;
    }

    /** Puts a view of the caller's in the centre, in front of the title. */
    public void setCenterView(View view) {
        if (mCenterView != null) removeView(mCenterView);
        mCenterView = view;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(view, lp);
    }

    /** A back button; with no back icon among the resources here, it shows the word "Back". */
    public ImageButton addLeftBackImageButton() {
        // The library shows its own back-arrow icon here, while this stub can only draw text in
        // its place.
        ImageButton button = imageButton(new WordDrawable("Back", dp(16), textColor()), View.generateViewId());
        mLeft.addView(button);
        return button;
    }

    public ImageButton addLeftImageButton(int drawableResId, int viewId) {
        ImageButton button = imageButton(image(drawableResId), viewId);
        mLeft.addView(button);
        return button;
    }

    public ImageButton addRightImageButton(int drawableResId, int viewId) {
        ImageButton button = imageButton(image(drawableResId), viewId);
        mRight.addView(button, 0);
        return button;
    }

    public Button addRightTextButton(String text, int viewId) {
        Button button = new Button(getContext());
        button.setId(viewId);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(textColor());
        button.setBackground(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), 0, dp(12), 0);
        mRight.addView(button, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return button;
    }

    public void setBackgroundDividerEnabled(boolean enabled) {
        mSeparatorEnabled = enabled;
        invalidate();
    }

    private ImageButton imageButton(Drawable drawable, int viewId) {
        ImageButton button = new ImageButton(getContext());
        button.setId(viewId);
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackground(null);
        button.setLayoutParams(new LinearLayout.LayoutParams(Math.max(dp(48), drawable.getIntrinsicWidth() + dp(16)), LinearLayout.LayoutParams.MATCH_PARENT));
        return button;
    }

    /** The drawable resource, or, where it can't be loaded, the longest word of its resource name. */
    private Drawable image(int resId) {
        Resources res = getResources();
        try {
            Drawable d = ContextCompat.getDrawable(getContext(), resId);
            if (d != null) return d;
        } catch (Resources.NotFoundException ignored) {
        }
        String word = "•";
        try {
            for (String part : res.getResourceEntryName(resId).split("_")) if (part.length() > word.length()) word = part;
        } catch (Resources.NotFoundException ignored) {
        }
        return new WordDrawable(word, dp(14), textColor());
    }

    /** Keeps the title clear of the side buttons: it may use the width left between the wider side and its mirror. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View center = mCenterView != null ? mCenterView : mTitleView;
        if (center == null) return;
        int side = Math.max(mLeft.getMeasuredWidth(), mRight.getMeasuredWidth());
        int max = Math.max(0, getMeasuredWidth() - 2 * side);
        if (center.getMeasuredWidth() > max) {
            if (center == mTitleView) mTitleView.setMaxWidth(max);
            else center.getLayoutParams().width = max;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSeparatorEnabled) canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), mSeparatorPaint);
    }

    /**
     * The library takes title and button text colours from theme attributes; this stub picks them
     * from the background's luminance instead. For example, a pure black background gives 0, which
     * is below 0.6, so the text is white; a white background gives 1, so the text is the dark
     * default.
     */
    private int textColor() {
        if (!(getBackground() instanceof ColorDrawable)) return TEXT_COLOR;
        int c = ((ColorDrawable) getBackground()).getColor();
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance < 0.6 ? Color.WHITE : TEXT_COLOR;
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Draws a short word in place of a missing icon. */
    private static class WordDrawable extends Drawable {
        private final String mWord;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect mBounds = new Rect();

        WordDrawable(String word, int textSizePx, int color) {
            mWord = word;
            mPaint.setTextSize(textSizePx);
            mPaint.setColor(color);
            mPaint.getTextBounds(word, 0, word.length(), mBounds);
        }

        @Override public int getIntrinsicWidth() { return (int) Math.ceil(mPaint.measureText(mWord)); }

        @Override public int getIntrinsicHeight() { return (int) Math.ceil(mPaint.getFontSpacing()); }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawText(mWord, b.left, b.exactCenterY() - mBounds.exactCenterY(), mPaint);
        }

        @Override public void setAlpha(int alpha) { mPaint.setAlpha(alpha); }

        @Override public void setColorFilter(ColorFilter colorFilter) { mPaint.setColorFilter(colorFilter); }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
