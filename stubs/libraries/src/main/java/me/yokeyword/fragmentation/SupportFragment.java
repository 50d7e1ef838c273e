/** Stand-in for Fragmentation (me.yokeyword, not served here): only the members this app calls. */
package me.yokeyword.fragmentation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * A fragment of a stack. It is "support visible" while it is resumed, not hidden, the current
 * page of a pager (user visible hint) and its parent fragment, if any, is support visible too;
 * each change calls onSupportVisible / onSupportInvisible and is passed on to its children.
 */
public class SupportFragment extends Fragment implements ISupportFragment {
    protected FragmentActivity _mActivity;

    private boolean mResumed, mSupportVisible, mLazyInitDone;
    private Bundle mSavedInstanceState;
    private FragmentAnimator mFragmentAnimator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        updateSupportVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        updateSupportVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateSupportVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateSupportVisible();
    }

    private void updateSupportVisible() {
        Fragment parent = getParentFragment();
        boolean visible = mResumed && !isHidden() && getUserVisibleHint()
                && !(parent instanceof SupportFragment && !((SupportFragment) parent).isSupportVisible());
        if (visible == mSupportVisible) return;
        mSupportVisible = visible;
        if (visible) {
            onSupportVisible();
            if (!mLazyInitDone) {
                mLazyInitDone = true;
                onLazyInitView(mSavedInstanceState);
            }
            updateChildren();
        } else {
            updateChildren();
            onSupportInvisible();
        }
    }

    private void updateChildren() {
        if (!isAdded()) return;
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof SupportFragment) ((SupportFragment) child).updateSupportVisible();
        }
    }

    @Override
    public boolean isSupportVisible() { return mSupportVisible; }

    @Override
    public void onSupportVisible() {}

    @Override
    public void onSupportInvisible() {}

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {}

    /** Return true to consume the back press; by default the activity pops the stack. */
    @Override
    public boolean onBackPressedSupport() { return false; }

    /** The animations used when this fragment is started or popped; none by default. */
    @Override
    public FragmentAnimator onCreateFragmentAnimator() { return new FragmentAnimator(); }

    /** start() commits with TRANSIT_FRAGMENT_OPEN; popping that entry runs it as TRANSIT_FRAGMENT_CLOSE. */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        boolean open = transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
        if (!open && transit != FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) return null;
        // honours the system "remove animations" setting (animator duration scale 0)
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) return null;
        if (mFragmentAnimator == null) mFragmentAnimator = onCreateFragmentAnimator();
        return mFragmentAnimator.createAnimation(enter, !open);
    }

    /** Starts toFragment on top of this one, in the same container and stack. */
    public void start(ISupportFragment toFragment) {
        TransactionDelegate.start(this, toFragment);
    }

    /** Adds the fragments to a container of this fragment's child manager, showing the one at showPosition. */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        TransactionDelegate.loadMultipleRootFragment(getChildFragmentManager(), containerId, showPosition, toFragments);
    }

    /** Shows one child fragment and hides the other children. */
    public void showHideFragment(ISupportFragment showFragment) {
        TransactionDelegate.showHideFragment(getChildFragmentManager(), showFragment);
    }

    /** Finds a fragment of this class in this fragment's own stack. */
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return TransactionDelegate.findFragment(getFragmentManager(), fragmentClass);
    }

    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return TransactionDelegate.findFragment(getChildFragmentManager(), fragmentClass);
    }
}
