/*
 * Shows four ContactFragment pages, created with indexes 0 to 3, under a tab segment titled you
 * like, likes me, matches and passed. init registers the fragment on RxBus and builds the tabs.
 * onDestroyView unregisters it, so events only arrive while the view exists. Red-dot badges on the
 * likes-me and matches tabs come from the user's badge_count, once at setup and again on each
 * UpdateUnreadMessagCount event.
 */
package com.alnenia.swingers.dating.threefun.business.home.childfragment

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.quavimex.android.widget.viewpager.NoScrollViewPager
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.business.contact.ContactFragment
import com.alnenia.swingers.dating.threefun.business.home.widget.KQMUITabSegment
import com.alnenia.swingers.dating.threefun.business.profile.adapter.FragmentViewPagerAdapter
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragment

class ProspectsFragment : KFragment() {

    /**
     * Order matters: position i pairs with the i-th title in initTabSegment and with the tab
     * indexes used by the badge calls.
     */
    private val fragmmentlist =
        mutableListOf(
            ContactFragment.newInstance(0),
            ContactFragment.newInstance(1),
            ContactFragment.newInstance(2),
            ContactFragment.newInstance(3)
        )


    override fun getLayoutId(): Int {
        return R.layout.fragment_prospects
    }

    /**
     * Registration must come before any event can reach updateUnread, which reads the view.
     */
    override fun init(savedInstanceState: Bundle?) {
        RxBus.get().register(this)
        initTitleTopbar(R.string.prospects, false)
        initTabSegment()
    }

    private fun initTabSegment() {
        view!!.findViewById<KQMUITabSegment>(R.id.tabSegment)
            .setDefaultNormalColor(Color.parseColor("#7b7b7b"))
        view!!.findViewById<KQMUITabSegment>(R.id.tabSegment)
            .setDefaultSelectedColor(ContextCompat.getColor(_mActivity, R.color.color_textcolor_333333))
        view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).setHasIndicator(true)
        view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).setIndicatorWidthAdjustContent(true)
        view!!.findViewById<NoScrollViewPager>(R.id.viewpager).setNoScroll(true)
        view!!.findViewById<NoScrollViewPager>(R.id.viewpager).let {
            // With four pages, a limit of 4 keeps every page's fragment alive once created, so
            // switching tabs does not rebuild it.
            it.offscreenPageLimit = 4
            it.adapter = FragmentViewPagerAdapter(
                childFragmentManager,
                fragmmentlist,
                mutableListOf(
                    getString(R.string.you_like),
                    getString(R.string.likes_me),
                    getString(R.string.matches),
                    getString(R.string.passed)
                )
            )
        }
        view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).setupWithViewPager(
            view!!.findViewById<NoScrollViewPager>(
                R.id.viewpager))

        // A null badge_count leaves the badges untouched. Tab 1 is likes me and tab 2 is matches.
        // For example, new_liked_me_cnt 3 and new_match_cnt 0 shows the dot on tab 1 and hides it
        // on tab 2.
        userDataManager.getUserData().badge_count?.run {
            if (this.new_liked_me_cnt > 0) {
                view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).showSignCountView(_mActivity, 1, 0)
            } else {
                view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).hideSignCountView(1)
            }

            if (this.new_match_cnt > 0) {
                view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).showSignCountView(_mActivity, 2, 0)
            } else {
                view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).hideSignCountView(2)
            }
        }
        // Opens on the you like tab.
        view!!.findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 0
    }

    /**
     * Repeats the badge logic of initTabSegment with the counts freshly read from userDataManager.
     * When badge_count is non-null it then has the host, which must be a MainActivity for the cast
     * to hold, refresh its contact unread count.
     */
    @Subscribe(tags = [Tag("UpdateUnreadMessagCount")])
    fun updateUnread(unread: String) {
        if (view!!.findViewById<KQMUITabSegment>(R.id.tabSegment) != null) {
            userDataManager.getUserData().badge_count?.run {
                if (this.new_liked_me_cnt > 0) {
                    view!!.findViewById<KQMUITabSegment>(R.id.tabSegment)
                        .showSignCountView(_mActivity, 1, 0)
                } else {
                    view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).hideSignCountView(1)
                }

                if (this.new_match_cnt > 0) {
                    view!!.findViewById<KQMUITabSegment>(R.id.tabSegment)
                        .showSignCountView(_mActivity, 2, 0)
                } else {
                    view!!.findViewById<KQMUITabSegment>(R.id.tabSegment).hideSignCountView(2)
                }
                (_mActivity as MainActivity).refreshContactUnreadCount()
            }
        }
    }

    override fun onDestroyView() {
        RxBus.get().unregister(this)
        super.onDestroyView()
    }

    /**
     * Child pages live in this fragment's childFragmentManager, so a start request is handed to
     * the parent SupportFragment.
     */
    override fun start(toFragment: ISupportFragment?) {
        (parentFragment as SupportFragment).start(toFragment)
    }
}
