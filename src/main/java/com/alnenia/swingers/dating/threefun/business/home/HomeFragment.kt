/*
 * Hosts four child screens under a bottom bar of four tabs, and shows only the child whose index
 * matches the selected tab. init restores the saved tab index and registers on RxBus before
 * initTabs builds the bar. On a fresh start initTabs creates and loads the children; after
 * recreation it recovers their references from the child fragment manager instead. Selecting a tab
 * may also push a verification screen. Badge counts arrive as RxBus events until onDestroyView
 * unregisters.
 */
package com.alnenia.swingers.dating.threefun.business.home

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentationMagician

import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.quavimex.android.widget.bottombar.BottomBar
import com.quavimex.android.widget.bottombar.BottomBarTab
import com.orhanobut.logger.Logger
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.busevent.RefreshBadgeNumEvent
import com.alnenia.swingers.dating.threefun.business.home.childfragment.ChatHistoryFragment
import com.alnenia.swingers.dating.threefun.business.home.childfragment.MatchesFragment
import com.alnenia.swingers.dating.threefun.business.home.childfragment.MineFragment
import com.alnenia.swingers.dating.threefun.business.home.childfragment.ProspectsFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.VerificationFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant

import me.yokeyword.fragmentation.SupportFragment

class HomeFragment : KFragment() {
    /**
     * Index of the visible tab, 0 to 3, shared by the bar's tab order and the mFragments slots;
     * written to the saved state so recreation reopens the same tab.
     */
    private var position = 0
    /**
     * Slots 0 to 3 hold MatchesFragment, ProspectsFragment, ChatHistoryFragment and MineFragment,
     * filled either by new instances or by findChildFragmentReferences.
     */
    private var mFragments = arrayOfNulls<SupportFragment>(4)
    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun init(savedInstanceState: Bundle?) {
        // A recreated fragment reopens the tab saved in onSaveInstanceState; a fresh one starts on
        // tab 0.
        position = if (savedInstanceState != null) {
            savedInstanceState.getInt(KEY_POSITION)
        } else {
            0
        }
        // Registration lets refreshBadge receive events and is paired with the unregister in
        // onDestroyView.
        RxBus.get().register(this)
        initTabs()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_POSITION, position)
    }

    private fun initTabs() {
        // The order of these addItem calls fixes the tab indices that mFragments and
        // RefreshBadgeNumEvent.position rely on.
        view!!.findViewById<BottomBar>(R.id.bottombar)
                .addItem(BottomBarTab(_mActivity, R.drawable.navigator_match))
                .addItem(BottomBarTab(_mActivity, R.drawable.navigator_contact))
                .addItem(BottomBarTab(_mActivity, R.drawable.navigator_chat))
                .addItem(BottomBarTab(_mActivity, R.drawable.navigator_profile))
        view!!.findViewById<BottomBar>(R.id.bottombar)
                .setOnTabSelectedListener(object : BottomBar.OnTabSelectedListener {
                    override fun onTabSelected(position: Int, prePosition: Int) {
                        // Stored first so that a state save made after the tab switch records the
                        // new tab.
                        this@HomeFragment.position = position
                        showHideFragment(mFragments[position])
                        // Tab 0 always opens directly. For any other tab, for example 2, the child
                        // is shown first, and VerificationFragment is then started on top when the
                        // user is suspicious and not photo-verified.
                        if (position != 0) {
                            if (userDataManager.getUserData().active == AppConstant.activeStatusSuspicious && userDataManager.getUserData().photo_verified_status == AppConstant.verifyStatusNotVerify)
                                start(VerificationFragment.newInstance(true))
                        }
                    }

                    override fun onTabUnselected(position: Int) {}
                    override fun onTabReselected(position: Int) {}
                })
        // A MatchesFragment already in the child manager means the children survived recreation.
        // Otherwise all four are created and loaded together, with index 0 shown.
        if (findChildFragment(MatchesFragment::class.java) == null) {
            mFragments[0] = MatchesFragment()
            mFragments[1] = ProspectsFragment()
            mFragments[2] = ChatHistoryFragment()
            mFragments[3] = MineFragment()
            loadMultipleRootFragment(R.id.home_child_container, 0, mFragments[0]!!,
                    mFragments[1]!!,
                    mFragments[2]!!,
                    mFragments[3]!!)
        } else {
            // Only the references are rebuilt here, because the children already exist; the saved
            // tab is then shown again.
            findChildFragmentReferences()
            showHideFragment(mFragments[position])
        }
    }

    /**
     * Uses the same 0 to 3 indices as the tabs; the call is skipped when the bar is not found.
     */
    fun selectTab(position: Int) {
        val bar = view!!.findViewById<BottomBar>(R.id.bottombar)
        if (bar != null) {
            bar.currentItem = position
        }
    }

    //恢复fragment的引用
    private fun findChildFragmentReferences() {
        // Matches by exact class name, so each of the four slots takes a restored fragment of
        // exactly that class; fragments of other types are ignored. When the list is null, the
        // slots keep whatever they held.
        val activeFragments: List<Fragment>? = FragmentationMagician.getActiveFragments(this.childFragmentManager)
        if (activeFragments != null) {
            for (i in activeFragments.indices.reversed()) {
                val fragment = activeFragments[i]
                if (fragment is SupportFragment) {
                    Logger.d("恢复fragment->%s", fragment.javaClass.name)
                    if (fragment.javaClass.name == MatchesFragment::class.java.name) {
                        mFragments[0] = fragment
                    } else if (fragment.javaClass.name == ProspectsFragment::class.java.name) {
                        mFragments[1] = fragment
                    } else if (fragment.javaClass.name == ChatHistoryFragment::class.java.name) {
                        mFragments[2] = fragment
                    } else if (fragment.javaClass.name == MineFragment::class.java.name) {
                        mFragments[3] = fragment
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops badge events once the view is gone; registration happens again in init.
        RxBus.get().unregister(this)
    }

    @Subscribe
    fun refreshBadge(event: RefreshBadgeNumEvent) {
        // event.position picks the tab by its index; the count is set only when that tab has a
        // badge.
        val badge = view!!.findViewById<BottomBar>(R.id.bottombar).getItem(event.position).badge
        if (badge != null) {
            badge.setBadgeNumber(event.badgenum)
        }
    }

    companion object {
        const val KEY_POSITION = "position"
        /**
         * Returns the fragment with an empty arguments bundle.
         */
        fun newInstance(): HomeFragment {
            val args = Bundle()
            val fragment = HomeFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
