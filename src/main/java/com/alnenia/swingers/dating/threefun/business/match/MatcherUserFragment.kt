/*
 * Shows one candidate profile inside a parent fragment's match flow, with a zoomable photo pager
 * as the header, text details below, and like, dislike, message and report actions. The profile
 * comes in through the arguments Bundle, is read in onCreate, and is rendered by updateUI once
 * init has bound the views. Like and dislike pass through checkShowDialog, a per-day browse limit
 * for non-VIP users. That limit shares a date and a counter in the cache SharedPreferences with
 * updateBrowseCount. Finished actions call MainActivity and post MatchSkipUserEvent on RxBus, and
 * every navigation goes through the parent fragment.
 */
package com.alnenia.swingers.dating.threefun.business.match

import android.content.SharedPreferences
import android.os.Bundle
import android.support.annotation.UiThread
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavimex.android.app.App
import com.quavimex.android.dialog.ActionSheetDialog
import com.quavimex.android.utils.AndroidVersionUtil
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.pullzoom.PullToZoomScrollView
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUIObservableScrollView
import com.qmuiteam.qmui.widget.dialog.KQMUIDialog
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindView
import com.alnenia.swingers.dating.threefun.business.chat.ChatFragment
import com.alnenia.swingers.dating.threefun.business.home.childfragment.MatchesFragment
import com.alnenia.swingers.dating.threefun.business.imagebrower.ImageBrowserActivity
import com.alnenia.swingers.dating.threefun.business.match.adapter.MatcherUserAdapter
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment
import com.alnenia.swingers.dating.threefun.business.profile.widget.ReportDialog
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment
import com.alnenia.swingers.dating.threefun.busevent.MatchSkipUserEvent
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.bulidLocationInfo
import com.alnenia.swingers.dating.threefun.extension.getAge
import com.alnenia.swingers.dating.threefun.extension.getDate
import com.alnenia.swingers.dating.threefun.extension.getScreenWidth
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.extension.getStatusBarHeight
import com.alnenia.swingers.dating.threefun.extension.getTimestamp
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.isCouple
import com.hwangjr.rxbus.RxBus

import java.util.Date

import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragment

import retrofit2.Call

/**
 * Must be created through newInstance and hosted inside a SupportFragment parent, because both
 * onCreate and start depend on that setup.
 */
class MatcherUserFragment : KFragment() {


    companion object {
        val KEY_USERPROFILE = "UserProfile"
        /**
         * The profile travels as a Serializable argument, so it is rebuilt with the fragment after
         * a restore; onCreate casts it back without a null check.
         */
        fun newInstance(userProfile: UserProfileBean): MatcherUserFragment {
            val fragment = MatcherUserFragment()
            val args = Bundle()
            args.putSerializable(KEY_USERPROFILE, userProfile)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Resolved lazily by bindView, so it can only be touched once the fragment's view exists,
     * which is the case from init onward.
     */
    private val pullToZoomScrollView: PullToZoomScrollView by bindView(R.id.pull_to_zoom_scroll_view)

    /**
     * These view references stay null until init looks them up; updateUI writes through ?. so an
     * id missing from the layout is skipped rather than crashing.
     */
    private var name: TextView? = null
    private var gender: TextView? = null
    private var userinfo: TextView? = null
    private var verificationLayout: View? = null
    private var aboutMe: TextView? = null
    private var report: View? = null

    private var like: ImageView? = null
    private var dislike: ImageView? = null
    private var message: ImageView? = null
    private var viewpager: ViewPager? = null
    private var selectPhoto: TextView? = null

    private var adapter: MatcherUserAdapter? = null
    private lateinit var userProfile: UserProfileBean
    /**
     * Scroll threshold in pixels: 90dp, plus the status bar height on translucent systems. For
     * example, at density 3 with a 72px status bar it is 270 + 72 = 342.
     */
    private var sticktyHeight = 0
    /**
     * Loaded when the fragment is constructed and keyed by the gender value as a string; updateUI
     * reads it with getValue, which throws if the key is absent.
     */
    private val genders: Map<String, String> = MustacheUtils.getInstance().getData(App.getInstance(), "gender.mustache")
    /**
     * Same preference store that updateBrowseCount and checkShowDialog fetch again on every call,
     * so all of them read the same counters and flags.
     */
    internal val cacheSp: SharedPreferences by lazy {
        AppConstant.SPNAME_CACHE.getSharedPreference()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfile = arguments?.getSerializable(KEY_USERPROFILE) as UserProfileBean
    }

    override fun init(savedInstanceState: Bundle?) {

        sticktyHeight = QMUIDisplayHelper.dp2px(_mActivity, 90)
        // With a translucent status bar the sticky container is padded down by the bar height, and
        // the threshold grows by the same amount so the swap still lines up.
        if (AndroidVersionUtil.supportTranslucent()) {
            val statusBarHeight = _mActivity.getStatusBarHeight()
            sticktyHeight += statusBarHeight
            view!!.findViewById<FrameLayout>(R.id.stickty_container).setPadding(0, statusBarHeight, 0, 0)
        }

        pullToZoomScrollView.setHeaderViewSize(-1, _mActivity.getScreenWidth())
        // Shadows the property with a local value, so the anonymous listener below captures the
        // view directly.
        val pullToZoomScrollView = this.pullToZoomScrollView
        pullToZoomScrollView.pullRootView.addOnScrollChangedListener(object : QMUIObservableScrollView.OnScrollChangedListener {
            override fun onScrollChanged(scrollView: QMUIObservableScrollView, x: Int, y: Int, oldX: Int, oldY: Int) {
                if (view!!.findViewById<FrameLayout>(R.id.stickty_container) == null) {
                    return
                }
                // Move the header controls into the sticky container once the header scrolls out of view
                if (y > pullToZoomScrollView.mHeaderHeight - sticktyHeight) {
                    // The visibility check makes the move happen only once per crossing; the
                    // control must leave the header before it is added, because an Android view
                    // can have only one parent.
                    if (view!!.findViewById<FrameLayout>(R.id.stickty_container).visibility != View.VISIBLE) {
                        view!!.findViewById<FrameLayout>(R.id.stickty_container).visibility = View.VISIBLE
                        val headerControl = pullToZoomScrollView.headerView.findViewById<View>(R.id.layout_header_control)
                        (pullToZoomScrollView.headerView as ViewGroup).removeView(headerControl)
                        this@MatcherUserFragment.view!!.findViewById<FrameLayout>(R.id.stickty_container).addView(headerControl)
                    }
                } else {
                    // Scrolling back moves the control from the container to the end of the
                    // header's children, then hides the container; with no child present only the
                    // hide runs.
                    val child = view!!.findViewById<FrameLayout>(R.id.stickty_container).getChildAt(0)
                    if (child != null) {
                        view!!.findViewById<FrameLayout>(R.id.stickty_container).removeAllViews()
                        (pullToZoomScrollView.headerView as ViewGroup).addView(child)
                    }
                    view!!.findViewById<FrameLayout>(R.id.stickty_container).visibility = View.GONE
                }
            }
        })

        // The zoom view is expected to be the photo ViewPager; every page change refreshes the "n
        // / total" counter.
        viewpager = pullToZoomScrollView.zoomView as ViewPager
        viewpager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(position: Int) {
                updateSelectPhoto(position)
            }
        })

        pullToZoomScrollView.contentView?.let {
            name = it.findViewById(R.id.tv_name)
            gender = it.findViewById(R.id.tv_gender)
            userinfo = it.findViewById(R.id.tv_userinfo)
            aboutMe = it.findViewById(R.id.tv_aboutme)
            verificationLayout = it.findViewById(R.id.layout_verification)
            report = it.findViewById(R.id.btn_report)
            report!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showReportDialog()
                }
            })
        }

        // These buttons keep their listeners when the scroll listener moves their parent layout
        // into the sticky container, since the view objects themselves are the same.
        val headerView = pullToZoomScrollView.headerView
        like = headerView.findViewById(R.id.btn_like)
        dislike = headerView.findViewById(R.id.btn_dislike)
        message = headerView.findViewById(R.id.btn_message)

        selectPhoto = headerView.findViewById(R.id.tv_select_photo)
        like!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // When false, checkShowDialog has already shown the daily-limit dialog, so the
                // click is simply dropped.
                if (!checkShowDialog()) {
                    return
                }
                val cacheSp = cacheSp
                // The flag defaults to 1, so the first like on this device shows a confirmation
                // dialog and clears the flag. That dialog then performs the like, and later clicks
                // call likeUser directly.
                if (cacheSp.getInt(AppConstant.SPKEY_SHOWLIKE_DIALOG, 1) == 1) {
                    cacheSp.edit {
                        putInt(AppConstant.SPKEY_SHOWLIKE_DIALOG, 0)
                    }
                    showLikeDialog(userProfile.username)
                } else {
                    (_mActivity as MainActivity).likeUser(userProfile.usr_id, userProfile.username) {
                        // The browse counter only grows inside the callback, so a like counts
                        // toward the daily limit only when MainActivity calls back.
                        updateBrowseCount()
                        RxBus.get().post(MatchSkipUserEvent(userProfile.usr_id, it))
                        if (it) {
                            start(UserProfileFragment.newInstance(userProfile.usr_id))
                        }
                    }
                }

            }
        })
        // Mirrors the like flow with its own first-time flag; the posted event always carries
        // false.
        dislike!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!checkShowDialog()) {
                    return
                }

                val cacheSp = cacheSp
                if (cacheSp.getInt(AppConstant.SPKEY_SHOWDISLIKE_DIALOG, 1) == 1) {
                    cacheSp.edit {
                        putInt(AppConstant.SPKEY_SHOWDISLIKE_DIALOG, 0)
                    }
                    showDisLikeDialog(userProfile.username)
                } else {
                    (_mActivity as MainActivity).dislikeUser(userProfile.usr_id) {
                        updateBrowseCount()
                        RxBus.get().post(MatchSkipUserEvent(userProfile.usr_id, false))

                    }
                }
            }
        })
        // Messaging is not gated by checkShowDialog and does not change the browse counter.
        message!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                start(ChatFragment.newInstance(userProfile))
            }
        })
        // Must run after every view reference above is assigned, because it fills them and
        // installs the pager adapter.
        updateUI()


    }

    /**
     * The second action repeats the dislike path of the direct click, including the counter update
     * and the event; the first action only closes the dialog.
     */
    @UiThread
    internal fun showDisLikeDialog(name: String) {
        KQMUIDialog.KMessageDialogBuilder(_mActivity)
                .setTitle(getString(R.string.unlike_user, name)).setMessage(R.string.first_unlike_someone_remind)
                .addAction(R.string.dismiss, null)
                .addAction(R.string.not_interested) { dialog, index ->
                    (_mActivity as MainActivity).dislikeUser(userProfile.usr_id) {
                        updateBrowseCount()
                        RxBus.get().post(MatchSkipUserEvent(userProfile.usr_id, false))
                    }

                }
                .show().setOnDismissListener((_mActivity as? MainActivity)?.dialogOnDismissListener)

    }

    /**
     * Same as the direct like path, except that it opens the profile before posting the event
     * rather than after.
     */
    @UiThread
    internal fun showLikeDialog(name: String) {
        KQMUIDialog.KMessageDialogBuilder(_mActivity)
                .setTitle("Like $name?").setMessage(R.string.first_like_someone_remind)
                .addAction("Dismiss", null)
                .addAction("Like") { dialog, index ->
                    (_mActivity as MainActivity).likeUser(userProfile.usr_id, userProfile.username) {
                        updateBrowseCount()
                        if (it) {
                            start(UserProfileFragment.newInstance(userProfile.usr_id))
                        }
                        RxBus.get().post(MatchSkipUserEvent(userProfile.usr_id, it))
                    }

                }
                .show().setOnDismissListener((_mActivity as? MainActivity)?.dialogOnDismissListener)
    }

    /**
     * Read-then-increment of the daily counter; only checkShowDialog resets it to 0 when the date
     * changes.
     */
    internal fun updateBrowseCount() {
        val sharedPreference = AppConstant.SPNAME_CACHE.getSharedPreference()
        val count = sharedPreference.getInt(AppConstant.SPKEY_STARTMATCH_COUNT, 0)
        sharedPreference.edit { putInt(AppConstant.SPKEY_STARTMATCH_COUNT, count + 1) }
    }

    /**
     * VIP users always pass. Otherwise a stored date different from today starts a new day by
     * writing today and a zero count, and the action is allowed. On the same day the action is
     * allowed while count <= max_browse_count. With a limit of 20, checks at counts 0 through 20
     * pass, so 21 completed actions fit into a day.
     */
    internal fun checkShowDialog(): Boolean {
        if (userDataManager.isVip()) {
            return true
        }
        val timestamp = Date().getTimestamp("yyyy-MM-dd")
        val sharedPreference = AppConstant.SPNAME_CACHE.getSharedPreference()
        val lastStartTime = sharedPreference.getString(AppConstant.SPKEY_STARTMATCH_TIME, "")
        val count = sharedPreference.getInt(AppConstant.SPKEY_STARTMATCH_COUNT, 0)

        if (lastStartTime != timestamp) {
            sharedPreference.edit {
                putString(AppConstant.SPKEY_STARTMATCH_TIME, timestamp)
                putInt(AppConstant.SPKEY_STARTMATCH_COUNT, 0)
            }

            return true
        }
        val isAvailable = count <= MatchesFragment.max_browse_count
        if (!isAvailable) {
            showMaxBrowswDialog()
        }
        return isAvailable
    }

    @UiThread
    private fun showMaxBrowswDialog() {
        // The second action sends the user to VipFragment; the first only dismisses the dialog.
        KQMUIDialog.KMessageDialogBuilder(_mActivity)
                .setTitle(R.string.time_for_have_break_title).setMessage(R.string.time_for_have_break)
                .addAction("Got it", null)
                .addAction("Browsw More Now!") { dialog, index -> start(VipFragment.newInstance(2)) }
                .show().setOnDismissListener((_mActivity as? MainActivity)?.dialogOnDismissListener)
    }

    private fun updateUI() {
        if (userProfile != null) {
            // Builds text such as "username,  30  &  partner,  28". The age appears only when a
            // birthday is present, and the partner part appears only for couples whose partner
            // name and birthday are both set.
            val nameBuilder = StringBuffer()
            nameBuilder.append(userProfile.username)
            if (!userProfile.birthday.isNullOrEmpty()) {
                nameBuilder.append(",  ")
                nameBuilder.append(userProfile.birthday!!.getDate("yyyy-MM-dd").getAge())
            }
            if (_mActivity.isCouple(userProfile.gender)) {
                if (!userProfile.partner_username.isNullOrEmpty() && !userProfile.partner_birthday.isNullOrEmpty()) {
                    nameBuilder.append("  &  ")
                    nameBuilder.append(userProfile.partner_username)
                    nameBuilder.append(",  ")
                    nameBuilder.append(userProfile.partner_birthday!!.getDate("yyyy-MM-dd").getAge())
                }
            }

            name?.text = nameBuilder.toString()
            // getValue throws NoSuchElementException if the gender value has no entry in the
            // loaded map.
            gender?.text = genders.getValue(userProfile.gender.toString())

            val info = _mActivity.bulidLocationInfo(userProfile)
            userinfo?.text = info
            // An empty location string hides the line completely, so no blank row remains.
            userinfo?.visibility = if (info.isNullOrEmpty()) View.GONE else View.VISIBLE

            if (userProfile.about_me.isNullOrEmpty()) {
                view!!.findViewById<ConstraintLayout>(R.id.layout_aboutme).visibility = View.GONE
            } else {
                view!!.findViewById<ConstraintLayout>(R.id.layout_aboutme).visibility = View.VISIBLE
                aboutMe?.text = userProfile.about_me
            }
            // The verification badge appears only when photo_verified_status equals
            // AppConstant.verifyStatusVerified.
            verificationLayout?.visibility = if (AppConstant.verifyStatusVerified == userProfile.photo_verified_status) View.VISIBLE else View.GONE


            // The hint stays empty when the like is mutual (both flags 1) or when the profile is
            // the viewer's own; otherwise it holds the "match to see private photos" text.
            var privatePhotoHint = ""

            if (userProfile.liked_me == 1 && userProfile.i_liked == 1) {

            } else if (userProfile.usr_id != userDataManager.getUserData().usr_id) {
                privatePhotoHint = getString(R.string.when_match_you_can_see_private_photo)
            }

            // Written into every private photo before the adapter is built, so the adapter sees
            // the hint when it renders those pages.
            userProfile.private_photos.forEach {
                it.desc = privatePhotoHint
            }
            // Each call builds a new adapter; tapping a page opens ImageBrowserActivity at that
            // page's position.
            adapter = MatcherUserAdapter(_mActivity, userProfile)
            viewpager?.adapter = adapter
            adapter!!.setOnItemClickLitener(object : SimpleOnItemClickListener() {
                override fun onItemClick(viewHolder: RecyclerView.ViewHolder?, position: Int) {
                    ImageBrowserActivity.intentTo(activity, userProfile, position)
                }
            })
            // The new adapter starts on page 0, so the counter is reset to match; this needs the
            // adapter assigned above, since updateSelectPhoto dereferences it.
            updateSelectPhoto(0)
        }
    }

    private fun showReportDialog() {
        if (userProfile != null) {
            // Item 1 reads "Block" or "Unblock" from blocked_by_me at the moment the menu is
            // built.
            val reportDialog = ActionSheetDialog(activity)
                    .setCancelButtonTitle("Cancel")
                    .addItems("Report", if (userProfile.blocked_by_me == 0) "Block" else "Unblock")
                    .setCancelableOnTouchMenuOutside(true)
                    .setItemClickListener(object : ActionSheetDialog.MenuItemClickListener {
                        override fun onItemClick(position: Int) {

                            val callback: CustomCallBack = object : CustomCallBack() {
                                override fun onSuccess(call: Call<String>, respone: String) {
                                    when (position) {
                                        0 -> {
                                            toast(R.string.reported_success_will_process_it_within_24hours)
                                        }

                                        1 -> {
                                            // Flips the local flag after a block or unblock
                                            // succeeds, so the next menu offers the opposite
                                            // action.
                                            userProfile.blocked_by_me = if (userProfile.blocked_by_me == 1) 0 else 1
                                        }
                                    }
                                }

                                override fun onError(code: Int, message: String) {
                                    toast(message)
                                }
                            }
                            // Position 0 hands off to ReportDialog with two fixed reasons.
                            // Position 1 asks for confirmation before blocking, but unblocks at
                            // once.
                            if (position == 0) {
                                ReportDialog(_mActivity as MainActivity).apply {
                                    setProfileUserId(userProfile.usr_id, userProfile.username, arrayListOf("Fake Profile Information/Photos", "Advertiser/Spam"))
                                    show()
                                }
                            } else if (position == 1) {
                                if (userProfile.blocked_by_me == 0) {
                                    KQMUIDialog.KMessageDialogBuilder(_mActivity)
                                            .setMessage(R.string.block_user_desc)
                                            .addAction("No", null)
                                            .addAction(R.string.block_now) { dialog, index ->
                                                (_mActivity as MainActivity).blockUser(userProfile.usr_id, callback)
                                            }.show()
                                            .setOnDismissListener((_mActivity as? MainActivity)?.dialogOnDismissListener)
                                } else {
                                    (_mActivity as MainActivity).unblockUser(userProfile.usr_id, callback)
                                }
                            }
                        }
                    })
            reportDialog.setOnDismissListener((_mActivity as? MainActivity)?.dialogOnDismissListener)
            reportDialog.showMenu()
        }
    }

    /**
     * With zero or one page the counter is hidden; otherwise position 2 of 5 pages reads "3 / 5".
     */
    private fun updateSelectPhoto(position: Int) {
        if (1 >= adapter!!.count) {
            selectPhoto?.visibility = View.GONE
        } else {
            selectPhoto?.visibility = View.VISIBLE
            selectPhoto?.text = (position + 1).toString() + " / " + adapter!!.count
        }
    }

    /**
     * Pushes new fragments onto the parent's stack rather than this fragment's, so the parent must
     * be a SupportFragment or the cast fails.
     */
    override fun start(toFragment: ISupportFragment?) {
        (parentFragment as SupportFragment).start(toFragment)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_matcher_user
    }


}
