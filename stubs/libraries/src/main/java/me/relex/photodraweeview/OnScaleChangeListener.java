/** Stand-in for PhotoDraweeView (me.relex:photodraweeview, not served here): only the members this app calls. */
package me.relex.photodraweeview;

public interface OnScaleChangeListener {
    /** The zoom changed by scaleFactor around focusX, focusY. */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
