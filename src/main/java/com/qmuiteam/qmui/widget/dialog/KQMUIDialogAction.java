package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One action of a KQMUIDialog: a text button at the bottom of the dialog. Tapping it runs the
 * listener, if any, and then closes the dialog.
 */
public class KQMUIDialogAction {

    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    private final CharSequence mText;
    private final ActionListener mListener;

    public KQMUIDialogAction(CharSequence text, ActionListener listener) {
        mText = text;
        mListener = listener;
    }

    public TextView buildActionView(final QMUIDialog dialog, final int index) {
        Context context = dialog.getContext();
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
        TextView view = new TextView(context);
        view.setText(mText);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextColor(0xFF0E89E6);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(v -> {
            if (mListener != null) mListener.onClick(dialog, index);
            dialog.dismiss();
        });
        return view;
    }
}
