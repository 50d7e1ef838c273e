/** Stand-in for Fragmentation's FragmentationMagician (me.yokeyword fragmentation-core, not served here): only the members this app calls. */
package android.support.v4.app;

import java.util.List;

/** Lives in the support package to reach FragmentManagerImpl's package-private state. */
public class FragmentationMagician {

    /** The fragments the manager holds as active (added, or kept on the back stack). */
    public static List<Fragment> getActiveFragments(FragmentManager fragmentManager) {
        return ((FragmentManagerImpl) fragmentManager).getActiveFragments();
    }

    /** Runs queued transactions now, unless the manager is busy running them already (they then run in that pass). */
    public static void executePendingTransactionsAllowStateLoss(FragmentManager fragmentManager) {
        FragmentManagerImpl fm = (FragmentManagerImpl) fragmentManager;
        if (!fm.mExecutingActions && fm.mHost != null && !fm.isDestroyed()) fm.execPendingActions();
    }

    /** Pops the top back-stack entry now where the manager allows it, else queues the pop. */
    public static void popBackStackAllowingStateLoss(FragmentManager fragmentManager) {
        FragmentManagerImpl fm = (FragmentManagerImpl) fragmentManager;
        if (!fm.mExecutingActions && !fm.isStateSaved()) fm.popBackStackImmediate();
        else if (!fm.isStateSaved()) fm.popBackStack();
    }
}
