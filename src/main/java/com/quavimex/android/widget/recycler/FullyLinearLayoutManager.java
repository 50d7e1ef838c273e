package com.quavimex.android.widget.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager for a wrap_content list shown whole, such as the rows of a
 * dialog: it auto-measures, so the list is as tall as its rows (up to the room it is given).
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
