/** Stand-in for Fragmentation (me.yokeyword, not served here): only the members this app calls. */
package me.yokeyword.fragmentation;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentationMagician;
import android.support.v7.app.AppCompatActivity;

/** Hosts a fragment stack in its support FragmentManager. */
public class SupportActivity extends AppCompatActivity {

    /** Loads the bottom fragment of the stack into containerId. */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        TransactionDelegate.loadRootFragment(getSupportFragmentManager(), containerId, toFragment);
    }

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return TransactionDelegate.findFragment(getSupportFragmentManager(), fragmentClass);
    }

    /** The fragment on top of the activity's stack (the last one added), or null. */
    public ISupportFragment getTopFragment() {
        return TransactionDelegate.getTopFragment(getSupportFragmentManager());
    }

    /** The visible top fragment gets the back press first; if it does not consume it, onBackPressedSupport runs. */
    @Override
    public void onBackPressed() {
        if (!TransactionDelegate.dispatchBackPressed(getSupportFragmentManager())) onBackPressedSupport();
    }

    /** Pops the top fragment, or finishes the activity when only the root (or nothing) is left. */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) pop();
        else ActivityCompat.finishAfterTransition(this);
    }

    /** Removes the top fragment of the stack and shows the one below it. */
    public void pop() {
        FragmentationMagician.popBackStackAllowingStateLoss(getSupportFragmentManager());
    }
}
