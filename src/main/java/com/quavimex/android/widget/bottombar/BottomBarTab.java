package com.quavimex.android.widget.bottombar;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavimex.android.widget.BadgeTextView;

/**
 * One tab of a BottomBar: a centred icon with an unread badge at its top right. The icon shows
 * the tab's selected state through its drawable's state_selected.
 */
public class BottomBarTab extends FrameLayout {

    private final BadgeTextView mBadge;

    public BottomBarTab(Context context, int icon) {
        super(context);
        float density = getResources().getDisplayMetrics().density;

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mBadge = new BadgeTextView(context);
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = (int) (18 * density);
        badgeParams.topMargin = (int) (4 * density);
        addView(mBadge, badgeParams);
    }

    /**
     * The unread count; setBadgeNumber(0) hides it.
     */
    public BadgeTextView getBadge() {
        return mBadge;
    }
}
