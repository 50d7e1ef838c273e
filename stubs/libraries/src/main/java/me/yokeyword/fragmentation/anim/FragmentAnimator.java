/** Stand-in for Fragmentation (me.yokeyword, not served here): only the members this app calls. */
package me.yokeyword.fragmentation.anim;

import android.view.animation.Animation;

/**
 * The transition animations of a fragment in the stack. This base class animates nothing;
 * subclasses build the animations in code.
 */
public class FragmentAnimator {
    /** @param enter whether the fragment is coming in; @param pop whether the stack is being popped */
    public Animation createAnimation(boolean enter, boolean pop) {
        return null;
    }
}
