package com.quavimex.android.widget.recycler;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavimex.android.R;

/**
 * The footer of a paged list: a spinner while the next page loads, a retry prompt after a
 * failure, a closing line at the end, or nothing (zero height) in the two GONE states.
 */
public class LoadMoreFooterView extends LinearLayout {

    public enum Status {
        /** Hidden; the next page may be loaded. */
        GONE,
        LOADING,
        /** Tapping the footer retries. */
        ERROR,
        /** Says there is nothing more. */
        THE_END,
        /** Hidden, and there is nothing more. */
        THE_END_GONE
    }

    private final ProgressBar mProgressBar;
    private final TextView mTextView;
    private Status mStatus = Status.GONE;
    private OnRetryListener mOnRetryListener;

    public LoadMoreFooterView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTextView = new TextView(context);
        mTextView.setPadding(padding, padding, padding, padding);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTextView.setTextColor(ContextCompat.getColor(context, R.color.color_text_grey));
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStatus == Status.ERROR && mOnRetryListener != null) {
                    setStatus(Status.LOADING);
                    mOnRetryListener.onRetry(LoadMoreFooterView.this);
                }
            }
        });
        setStatus(Status.GONE);
    }

    public void setStatus(Status status) {
        mStatus = status;
        mProgressBar.setVisibility(status == Status.LOADING ? VISIBLE : View.GONE);
        switch (status) {
            case LOADING:
                mTextView.setText(R.string.widget_loadmore_loading);
                break;
            case ERROR:
                mTextView.setText(R.string.widget_loadmore_error);
                break;
            case THE_END:
                mTextView.setText(R.string.widget_loadmore_the_end);
                break;
            default:
                break;
        }
        boolean shown = status == Status.LOADING || status == Status.ERROR || status == Status.THE_END;
        mTextView.setVisibility(shown ? VISIBLE : View.GONE);
    }

    /**
     * Only an idle footer (GONE) asks for the next page; a loading, failed or finished one does not.
     */
    public boolean canLoadMore() {
        return mStatus == Status.GONE;
    }

    public void setOnRetryListener(OnRetryListener listener) {
        mOnRetryListener = listener;
    }

    public interface OnRetryListener {
        void onRetry(LoadMoreFooterView footerView);
    }
}
