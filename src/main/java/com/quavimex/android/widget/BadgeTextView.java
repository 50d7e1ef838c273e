package com.quavimex.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An unread count in a red pill. Counts above 99 show as "99+". Colour, size and padding set in a
 * layout win over the defaults given here.
 */
public class BadgeTextView extends TextView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int BADGE_COLOR = 0xFFFF3B30;

    public BadgeTextView(Context context) {
        this(context, null);
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        if (getBackground() == null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(BADGE_COLOR);
            background.setCornerRadius(100 * density);
            setBackground(background);
        }
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "textColor") == null) {
            setTextColor(Color.WHITE);
        }
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "textSize") == null) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "padding") == null) {
            int padding = (int) (4 * density);
            setPadding(padding, 0, padding, 0);
        }
        setGravity(Gravity.CENTER);
        setMinWidth((int) (16 * density));
        setMinHeight((int) (16 * density));
        setBadgeCount(0, true);
    }

    /**
     * A count of 0 or less hides the badge when hideWhenZero is set; otherwise it shows "0".
     */
    public void setBadgeCount(int count, boolean hideWhenZero) {
        if (count <= 0 && hideWhenZero) {
            setVisibility(GONE);
            return;
        }
        setText(count > 99 ? "99+" : String.valueOf(Math.max(count, 0)));
        setVisibility(VISIBLE);
    }

    /**
     * The tab-bar form: 0 or less hides the badge.
     */
    public void setBadgeNumber(int number) {
        setBadgeCount(number, true);
    }
}
