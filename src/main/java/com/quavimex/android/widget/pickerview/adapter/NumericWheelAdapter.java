package com.quavimex.android.widget.pickerview.adapter;

/**
 * The whole numbers from minValue to maxValue, both included, as wheel items: index 0 is
 * minValue.
 */
public class NumericWheelAdapter {

    private final int mMinValue;
    private final int mMaxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    public int getItem(int index) {
        return mMinValue + index;
    }
}
