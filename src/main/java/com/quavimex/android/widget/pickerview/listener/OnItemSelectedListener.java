package com.quavimex.android.widget.pickerview.listener;

/**
 * Called when a WheelView comes to rest after the user scrolled it, with the index of the item
 * now in the middle.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
