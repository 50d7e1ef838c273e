/*
 * Callback that receives either a found location or the failure that prevented it.
 */
package com.alnenia.swingers.dating.threefun.location;

import android.location.Location;

public interface OnGetLocationListener {

    void onSuccess(Location location);

    void onError(Throwable e);
}
