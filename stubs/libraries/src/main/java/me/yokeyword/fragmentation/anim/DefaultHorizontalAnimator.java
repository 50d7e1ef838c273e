/** Stand-in for Fragmentation (me.yokeyword, not served here): only the members this app calls. */
package me.yokeyword.fragmentation.anim;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/** Slides the new fragment in from the right; a pop slides it back out to the right. */
public class DefaultHorizontalAnimator extends FragmentAnimator {
    @Override
    public Animation createAnimation(boolean enter, boolean pop) {
        // x offsets as fractions of the fragment's own width
        float from, to;
        if (!pop) { from = enter ? 1f : 0f; to = enter ? 0f : -0.3f; }
        else { from = enter ? -0.3f : 0f; to = enter ? 0f : 1f; }
        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        a.setDuration(300);
        a.setInterpolator(new DecelerateInterpolator());
        return a;
    }
}
