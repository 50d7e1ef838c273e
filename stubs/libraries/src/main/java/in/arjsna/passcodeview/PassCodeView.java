/** Stand-in for PassCodeView (in.arjsna:passcodeview, not served here): only the members this app calls. */
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A passcode pad: a row of four digit boxes (empty / filled drawables) above a 3x4 keypad
 * (1-9, 0 and delete). Digit and DEL keys of a hardware keyboard work too. The listener hears
 * every change of the entered text.
 */
public class PassCodeView extends LinearLayout {
    /**
     * The pad here always has four digits and ignores the layout's custom attributes, unlike the
     * library, which reads the digit count, drawables and key text size from XML.
     */
    private static final int DIGITS = 4;
    private static final String DELETE = "\u232B";

    private final ImageView[] mBoxes = new ImageView[DIGITS];
    private final TextView[] mKeys = new TextView[12];
    private final StringBuilder mText = new StringBuilder();
    private int mEmptyRes, mFilledRes;
    private boolean mError;
    private TextChangeListener mListener;

    public PassCodeView(Context context) { this(context, null); }

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setFocusableInTouchMode(true);
        LinearLayout boxes = new LinearLayout(context);
        boxes.setGravity(Gravity.CENTER);
        for (int i = 0; i < DIGITS; i++) {
            mBoxes[i] = new ImageView(context);
            LayoutParams lp = new LayoutParams(dp(20), dp(20));
            lp.setMargins(dp(10), dp(10), dp(10), dp(24));
            boxes.addView(mBoxes[i], lp);
        }
        addView(boxes);
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE};
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final String label = labels[i];
            TextView key = new TextView(context);
            key.setText(label);
            key.setGravity(Gravity.CENTER);
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            key.setTextColor(Color.BLACK);
            if (!label.isEmpty()) key.setOnClickListener(v -> press(label));
            row.addView(key, new LayoutParams(0, dp(64), 1));
            mKeys[i] = key;
        }
        updateBoxes();
    }

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    public void setOnTextChangeListener(TextChangeListener listener) { mListener = listener; }

    public void setEmptyDrawable(int drawableRes) { mEmptyRes = drawableRes; updateBoxes(); }

    public void setFilledDrawable(int drawableRes) { mFilledRes = drawableRes; updateBoxes(); }

    /** @param color an ARGB colour for the keypad digits */
    public void setKeyTextColor(int color) {
        for (TextView key : mKeys) key.setTextColor(color);
    }

    /** Clears the entered digits; with error set, the boxes show red until the next digit. */
    public void setError(boolean error) {
        mText.setLength(0);
        mError = error;
        updateBoxes();
    }

    public void reset() { setError(false); }

    private void press(String label) {
        if (DELETE.equals(label)) {
            if (mText.length() == 0) return;
            mText.setLength(mText.length() - 1);
        } else {
            if (mText.length() == DIGITS) return;
            mText.append(label);
        }
        mError = false;
        updateBoxes();
        if (mListener != null) mListener.onTextChanged(mText.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) press(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
        else if (keyCode == KeyEvent.KEYCODE_DEL) press(DELETE);
        else return super.onKeyDown(keyCode, event);
        return true;
    }

    private void updateBoxes() {
        for (int i = 0; i < DIGITS; i++) {
            int res = i < mText.length() ? mFilledRes : mEmptyRes;
            if (res != 0) mBoxes[i].setImageDrawable(ContextCompat.getDrawable(getContext(), res));
            else mBoxes[i].setImageDrawable(null);
            if (mError) mBoxes[i].setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            else mBoxes[i].clearColorFilter();
        }
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
