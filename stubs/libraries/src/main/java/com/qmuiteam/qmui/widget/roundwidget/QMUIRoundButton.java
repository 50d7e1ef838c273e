/** Stand-in for QMUI Android 1.x (com.qmuiteam:qmui, not served here before its AndroidX 2.x): only the members this app calls. */
package com.qmuiteam.qmui.widget.roundwidget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button with a pill-shaped background (corner radius half its height): filled with the colour
 * the layout gives as android:background, or, with none, a 1dp outline in the text colour.
 * QMUI's own qmui_* attributes are not read.
 */
public class QMUIRoundButton extends AppCompatButton {
    private GradientDrawable mRound;

    public QMUIRoundButton(Context context) { this(context, null); }

    public QMUIRoundButton(Context context, AttributeSet attrs) { this(context, attrs, android.R.attr.buttonStyle); }

    public QMUIRoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRound = new GradientDrawable();
        if (getBackground() instanceof ColorDrawable) mRound.setColor(((ColorDrawable) getBackground()).getColor());
        else mRound.setStroke((int) (getResources().getDisplayMetrics().density + 0.5f), getCurrentTextColor());
        setBackground(mRound);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRound.setCornerRadius(Math.min(w, h) / 2f);
    }
}
