/** Stand-in for PhotoDraweeView (me.relex:photodraweeview, not served here): only the members this app calls. */
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {
    /** A single tap (not part of a double tap) at x, y in the view. */
    void onViewTap(View view, float x, float y);
}
