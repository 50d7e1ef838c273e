package com.quavimex.android.widget.pickerview.listener;

import android.view.View;

/**
 * Receives a custom layout once it is inflated, to find its views and set their listeners.
 */
public interface CustomListener {
    void customLayout(View v);
}
