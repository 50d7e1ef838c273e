/** Stand-in for ConvenientBanner 2.0 (com.bigkoo:convenientbanner, not served here): only the members this app calls. */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/** Builds one page view and fills it with its data. */
public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
