/** Stand-in for PhotoDraweeView (me.relex:photodraweeview, not served here): only the members this app calls. */
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

/** A SimpleDraweeView that zooms: pinch, double tap (1x / 1.75x / back) and drag while zoomed. */
public class PhotoDraweeView extends SimpleDraweeView {
    private final Attacher mAttacher = new Attacher(this);

    public PhotoDraweeView(Context context) { super(context); }

    public PhotoDraweeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public Attacher getAttacher() { return mAttacher; }

    /** Loads the photo through Fresco, at 1x zoom. */
    public void setPhotoUri(Uri uri) {
        mAttacher.reset();
        setController(Fresco.newDraweeControllerBuilder().setUri(uri).setOldController(getController()).build());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.concat(mAttacher.getDrawMatrix());
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mAttacher.onTouchEvent(event);
    }
}
