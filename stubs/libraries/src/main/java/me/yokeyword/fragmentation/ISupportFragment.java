/** Stand-in for Fragmentation (me.yokeyword, not served here): only the members this app calls. */
package me.yokeyword.fragmentation;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/** A fragment that takes part in the stack; SupportFragment is the one implementation. */
public interface ISupportFragment {
    /** Called when the fragment becomes visible to the user (top of its stack, shown, resumed). */
    void onSupportVisible();

    void onSupportInvisible();

    /** Called once, right after the first onSupportVisible. */
    void onLazyInitView(android.os.Bundle savedInstanceState);

    boolean isSupportVisible();

    /** Return true to consume the back press. */
    boolean onBackPressedSupport();

    FragmentAnimator onCreateFragmentAnimator();
}
