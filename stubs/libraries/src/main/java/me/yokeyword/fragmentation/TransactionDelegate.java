/** Stand-in for Fragmentation (me.yokeyword, not served here): only the members this app calls. */
package me.yokeyword.fragmentation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentationMagician;

import java.util.List;

/**
 * The fragment stack on top of FragmentManager: every fragment of a stack is added to its
 * container and put on the back stack, the one below is hidden, so popping the back stack
 * removes the top fragment and shows the previous one again. Fragments are tagged with their
 * class name, which is what findFragment looks up.
 */
final class TransactionDelegate {

    static void loadRootFragment(FragmentManager fm, int containerId, ISupportFragment root) {
        Fragment f = (Fragment) root;
        String tag = f.getClass().getName();
        commit(fm, fm.beginTransaction().add(containerId, f, tag).addToBackStack(tag));
    }

    /** Adds all roots to one container (not to the back stack) and shows only the one at showPosition. */
    static void loadMultipleRootFragment(FragmentManager fm, int containerId, int showPosition, ISupportFragment... roots) {
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < roots.length; i++) {
            Fragment f = (Fragment) roots[i];
            ft.add(containerId, f, f.getClass().getName());
            if (i != showPosition) ft.hide(f);
        }
        commit(fm, ft);
    }

    /** Puts {@code to} on top of {@code from}, in from's container and manager. */
    static void start(Fragment from, ISupportFragment to) {
        FragmentManager fm = from.getFragmentManager();
        Fragment f = (Fragment) to;
        String tag = f.getClass().getName();
        commit(fm, fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(from.getId(), f, tag).hide(from).addToBackStack(tag));
    }

    /** Shows {@code show} and hides every other fragment of its manager. */
    static void showHideFragment(FragmentManager fm, ISupportFragment show) {
        FragmentTransaction ft = fm.beginTransaction().show((Fragment) show);
        for (Fragment f : fm.getFragments()) {
            if (f != show) ft.hide(f);
        }
        commit(fm, ft);
    }

    static <T extends ISupportFragment> T findFragment(FragmentManager fm, Class<T> fragmentClass) {
        Fragment f = fm.findFragmentByTag(fragmentClass.getName());
        return fragmentClass.isInstance(f) ? fragmentClass.cast(f) : null;
    }

    static ISupportFragment getTopFragment(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof ISupportFragment) return (ISupportFragment) fragments.get(i);
        }
        return null;
    }

    /** Offers a back press to the visible fragment on top of fm (its own children first). */
    static boolean dispatchBackPressed(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof SupportFragment && ((SupportFragment) f).isSupportVisible()) {
                return (f.isAdded() && dispatchBackPressed(f.getChildFragmentManager()))
                        || ((SupportFragment) f).onBackPressedSupport();
            }
        }
        return false;
    }

    static void commit(FragmentManager fm, FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
        FragmentationMagician.executePendingTransactionsAllowStateLoss(fm);
    }
}
