/** Stand-in for QMUI Android 1.x (com.qmuiteam:qmui, not served here before its AndroidX 2.x): only the members this app calls. */
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/** A ScrollView that reports its scroll changes to listeners. */
public class QMUIObservableScrollView extends ScrollView {
    private final List<OnScrollChangedListener> mListeners = new ArrayList<>();

    public QMUIObservableScrollView(Context context) { super(context); }

    public QMUIObservableScrollView(Context context, AttributeSet attrs) { super(context, attrs); }

    public QMUIObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollChangedListener listener : mListeners) listener.onScrollChanged(this, l, t, oldl, oldt);
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(QMUIObservableScrollView scrollView, int l, int t, int oldl, int oldt);
    }
}
