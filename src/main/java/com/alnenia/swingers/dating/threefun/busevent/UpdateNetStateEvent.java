/*
 * Wraps an Android NetworkInfo given at construction in a private field without accessors.
 */
package com.alnenia.swingers.dating.threefun.busevent;

import android.net.NetworkInfo;

/**
 * @描述:     网络状态改变
 */

public class UpdateNetStateEvent {

    private NetworkInfo networkInfo;
    public UpdateNetStateEvent(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }
}
