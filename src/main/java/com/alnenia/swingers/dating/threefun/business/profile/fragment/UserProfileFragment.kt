/*
 * Shows one user's profile: a swipeable photo pager inside a pull-to-zoom header, then name and
 * age, gender, location, about-me text and a verification badge, with like, message and report
 * actions. init looks up the views and wires their listeners. For the signed-in user's own
 * profile, init also fills a bean from cached user data and renders it at once, then always calls
 * loadUserProfile. A successful response replaces userProfile, is copied back into the cached user
 * data when the profile is the user's own, and is rendered by updateUI. updateUI rebuilds the
 * pager adapter on every call, and updateSelectPhoto reads that adapter's count, so updateUI must
 * run before the page indicator is updated.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.hwangjr.rxbus.RxBus
import com.quavimex.android.app.App
import com.quavimex.android.dialog.ActionSheetDialog
import com.quavimex.android.extension.setVisible
import com.quavimex.android.utils.AndroidVersionUtil
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.pullzoom.PullToZoomScrollView
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.KQMUIDialog
import com.qmuiteam.qmui.widget.dialog.KQMUIDialogAction
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.business.chat.ChatFragment
import com.alnenia.swingers.dating.threefun.business.imagebrower.ImageBrowserActivity
import com.alnenia.swingers.dating.threefun.business.match.adapter.MatcherUserAdapter
import com.alnenia.swingers.dating.threefun.business.profile.widget.ReportDialog
import com.alnenia.swingers.dating.threefun.busevent.UpdateMineUIEvent
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.bulidLocationInfo
import com.alnenia.swingers.dating.threefun.extension.dp2px
import com.alnenia.swingers.dating.threefun.extension.getAge
import com.alnenia.swingers.dating.threefun.extension.getDate
import com.alnenia.swingers.dating.threefun.extension.getScreenWidth
import com.alnenia.swingers.dating.threefun.extension.getStatusBarHeight
import com.alnenia.swingers.dating.threefun.extension.getTimestamp
import com.alnenia.swingers.dating.threefun.extension.isCouple
import com.alnenia.swingers.dating.threefun.view.EmptyView

import java.util.Date

import retrofit2.Call

/**
 * Created through newInstance, which stores the profile's user id in the arguments that onCreate
 * reads back.
 */
class UserProfileFragment : KFragment() {

    private var viewpager: ViewPager? = null
    private var verificationLayout: View? = null
    private var report: View? = null
    /**
     * Scroll threshold in pixels: 90dp, plus the status bar height when the status bar is
     * translucent. Once the scroll offset passes the header height minus this value, the header
     * controls move into the sticky container.
     */
    internal var sticktyHeight = 0
    /**
     * Id of the profile being shown, or empty if the arguments lack it. Comparing it with the
     * cached user's id switches on own-profile behaviour: report and message are hidden.
     */
    internal var userId = ""
    private var like: ImageView? = null
    private var dislike: ImageView? = null
    private var message: ImageView? = null
    private var name: TextView? = null
    private var gneder: TextView? = null
    private var userinfo: TextView? = null
    private var aboutMe: TextView? = null
    private var selectPhoto: TextView? = null
    /**
     * Replaced on every updateUI call; updateSelectPhoto dereferences it with !!, so updateUI must
     * have built it first.
     */
    private var adapter: MatcherUserAdapter? = null

    /**
     * Map from a gender code, as a string, to its display text, read from gender.mustache;
     * updateUI looks it up with u.gender.toString().
     */
    private val genders = MustacheUtils.getInstance().getData(App.getInstance(), "gender.mustache")

    override fun getLayoutId(): Int = R.layout.fragment_user_profile
    /**
     * Stays null until the own-profile prefill in init or a parsed server response; the click
     * handlers, showReportDialog and updateUI all do nothing while it is null.
     */
    internal var userProfile: UserProfileBean? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to an empty string when there are no arguments or the key is absent.
        userId = arguments?.getString(KEY_USER_ID, "")?:""
    }

    override fun init(savedInstanceState: Bundle?) {
        sticktyHeight = QMUIDisplayHelper.dp2px(_mActivity, 90)
        // With a translucent status bar the content draws under the bar, so the threshold grows by
        // the bar height and the sticky container is padded down to sit below it.
        if (AndroidVersionUtil.supportTranslucent()) {
            val statusBarHeight = _mActivity.getStatusBarHeight()
            sticktyHeight += statusBarHeight
            requireView().findViewById<FrameLayout>(R.id.stickty_container).setPadding(0, statusBarHeight, 0, 0)
        }

        requireView().findViewById<AppCompatImageView>(R.id.icon_back).setOnClickListener { this@UserProfileFragment.finish() }

        val pullZoomView = requireView().findViewById<PullToZoomScrollView>(R.id.pullzoom_scrollview)
        // The zoomable header view is the photo pager; the cast relies on the layout using a
        // ViewPager there.
        viewpager = pullZoomView.getZoomView() as ViewPager
        // Sizes the header with -1, the value of MATCH_PARENT, and the screen width in pixels.
        requireView().findViewById<PullToZoomScrollView>(R.id.pullzoom_scrollview).setHeaderViewSize(-1, _mActivity.getScreenWidth())

        if (pullZoomView != null) {
            // Moves the header controls into the sticky container once the header scrolls out of view
            pullZoomView.pullRootView.addOnScrollChangedListener { qmuiObservableScrollView, l, t, oldl, oldt ->
                val stickty_container = requireView().findViewById<FrameLayout>(R.id.stickty_container) ?: return@addOnScrollChangedListener

                // Example: with a 1080px header and a 300px threshold, the controls move into the
                // sticky container once the scroll offset t exceeds 780.
                if (t> pullZoomView.mHeaderHeight - sticktyHeight){
                    // The visibility check makes the move happen only on the first scroll event
                    // past the threshold. Later events find the container already showing the
                    // controls.
                    if (requireView().findViewById<FrameLayout>(R.id.stickty_container).visibility!=View.VISIBLE){
                        requireView().findViewById<FrameLayout>(R.id.stickty_container).visibility= View.VISIBLE
                        val header = pullZoomView.headerView.findViewById<View>(R.id.layout_header_control)
                        (pullZoomView.headerView as ViewGroup).removeView(header)
                        requireView().findViewById<FrameLayout>(R.id.stickty_container).addView(header)
                    }
                }else{
                    // When scrolling back above the threshold, the controls return to the header
                    // if the container holds them; the child is null when they were never moved.
                    var header = requireView().findViewById<FrameLayout>(R.id.stickty_container).getChildAt(0)
                    if (header!=null) {
                        requireView().findViewById<FrameLayout>(R.id.stickty_container).removeAllViews()
                        (pullZoomView.headerView as ViewGroup).addView(header)
                    }
                    // Runs on every scroll event below the threshold, even when the container is
                    // already hidden.
                    requireView().findViewById<FrameLayout>(R.id.stickty_container).visibility= View.GONE
                }
            }
        }

        // Keeps the "n / total" indicator in step with swipes.
        viewpager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateSelectPhoto(position)
            }
        })

        val headerView = requireView().findViewById<PullToZoomScrollView>(R.id.pullzoom_scrollview).headerView

        like = headerView.findViewById(R.id.btn_like)
        dislike = headerView.findViewById(R.id.btn_dislike)
        message = headerView.findViewById(R.id.btn_message)
        selectPhoto = headerView.findViewById(R.id.tv_select_photo)

        // Both start hidden; updateUI decides whether like is shown, and it always keeps dislike
        // hidden.
        like!!.visibility = View.GONE
        dislike!!.visibility = View.GONE

        like!!.setOnClickListener({
            // The activity performs the like. Its completion block sets i_liked locally and
            // re-renders, which hides the like button and can clear the private-photo tip.
            userProfile?.let { bean-> (_mActivity as MainActivity).likeUser(bean.usr_id,bean.username){
                bean.i_liked=1
                updateUI()
            } }
        })

        dislike!!.setOnClickListener({
            // Hands off to the activity; the local bean is not changed here.
            userProfile?.let { bean-> (_mActivity as MainActivity).dislikeUser(bean.usr_id) }
        })

        message!!.setOnClickListener {
            userProfile?.let {
                // If a ChatFragment is already on the stack, finishing this fragment returns to
                // that chat instead of starting a second one.
                if (findFragment(ChatFragment::class.java) != null) {
                    this@UserProfileFragment.finish()
                }else{
                    this@UserProfileFragment.start(ChatFragment.newInstance(it))
                }
            }
        }

        val contentView = requireView().findViewById<PullToZoomScrollView>(R.id.pullzoom_scrollview).contentView
        if (contentView!=null){
            name = contentView.findViewById(R.id.tv_name)
            gneder = contentView.findViewById(R.id.tv_gender)
            userinfo = contentView.findViewById(R.id.tv_userinfo)
            aboutMe = contentView.findViewById(R.id.tv_aboutme)
            verificationLayout = contentView.findViewById(R.id.layout_verification)
            report = contentView.findViewById(R.id.btn_report)
            // Report and message are hidden on the user's own profile. For other profiles, report
            // opens the action sheet.
            if (userId == userDataManager.userData.usr_id){
                report!!.visibility=View.GONE
                message!!.visibility=View.GONE
            }else{
                report!!.setOnClickListener {
                    showReportDialog()
                }
            }
        }

        var userData = userDataManager.userData
        // Own profile: renders cached data right away so the screen is filled while the request
        // runs, with last_login set to the current time. Fields not copied here, such as
        // photo_verified_status, stay at the bean's defaults until the response arrives.
        if (userId == userData.usr_id ){
            userProfile = UserProfileBean()
            userProfile?.apply {
                about_me=userData.about_me
                birthday=userData.birthday
                city=userData.city
                country=userData.country
                create_dt=userData.create_dt
                latitude=userData.latitude
                longitude=userData.longitude
                private_photos=userData.private_photos
                public_photos=userData.public_photos
                gender=userData.gender
                match_gender=userData.match_gender
                partner_birthday=userData.partner_birthday
                partner_username=userData.partner_username
                state=userData.state
                usr_id=userData.usr_id
                username=userData.username
                last_login=Date().getTimestamp("yyyy-MM-dd HH:mm:ss")
            }
            updateUI()
        }

        // Always runs, even for the user's own profile; the response replaces the prefilled bean.
        loadUserProfile()
    }

    /**
     * Shows an action sheet with "Report" and either "Block" or "Unblock", chosen by
     * blocked_by_me. Does nothing until a profile has loaded.
     */
    private fun showReportDialog() {
        userProfile?.let {bean ->
            val dialog = ActionSheetDialog(_mActivity)
                    .setCancelButtonTitle("Cancel")
                    .addItems("Report", if (bean.blocked_by_me == 0) "Block" else "Unblock")
                    .setCancelableOnTouchMenuOutside(true)
                    .setItemClickListener(object :ActionSheetDialog.MenuItemClickListener{
                        override fun onItemClick(position: Int) {
                            // Callback passed to blockUser and unblockUser. For position 1, a
                            // success flips blocked_by_me, so the next sheet shows the opposite
                            // label. Errors are shown as a toast.
                            val callback = object : CustomCallBack() {
                                override fun onSuccess(call: Call<String>, respone: String) {
                                    when (position) {
                                        0 -> toast(R.string.reported_success_will_process_it_within_24hours)
                                        1 -> bean.blocked_by_me = if (bean.blocked_by_me==1) 0 else 1
                                    }
                                }
                                override fun onError(code: Int, message: String) {
                                    toast(message)
                                }
                            }

                            when(position){
                                0->{
                                    var reportDialog = ReportDialog((_mActivity as MainActivity))
                                    // Passes the target's id and name, plus the report reasons
                                    // offered to the user.
                                    reportDialog.setProfileUserId(userProfile!!.usr_id, userProfile!!.username, arrayListOf("Fake Profile Information/Photos", "Advertiser/Spam"))
                                    reportDialog.show()
                                }

                                1->{
                                    // Blocking needs confirmation in a dialog, and "No" has no
                                    // listener. Unblocking is sent straight away.
                                    if (bean.blocked_by_me == 0) {
                                        KQMUIDialog.KMessageDialogBuilder(_mActivity)
                                                .setMessage(R.string.block_user_desc)
                                                .addAction("No",null)
                                                .addAction(R.string.block_now,object : KQMUIDialogAction.ActionListener{
                                                    override fun onClick(dialog: QMUIDialog?, action: Int) {
                                                        (_mActivity as MainActivity).blockUser(userProfile!!.usr_id, callback)
                                                    }
                                                })
                                                .show()
                                    } else {
                                        (_mActivity as MainActivity).unblockUser(userProfile!!.usr_id, callback)
                                    }
                                }
                            }
                        }
                    })

            // The dismiss handling comes from the hosting MainActivity.
            dialog.setOnDismissListener((_mActivity as MainActivity).dialogOnDismissListener)
            dialog.showMenu()
        }
    }

    /**
     * Requests the profile for userId. The call is registered with addCallStack on KFragment, and
     * the empty view's retry action calls this method again.
     */
    fun loadUserProfile() {
        var call =RestClient.getInstance().userProfile(userId)
        call.enqueue(object :CustomCallBack(){
            override fun onSuccess(call: Call<String>, respone: String) {
                   // The fragment may have been detached while the request was in flight; without
                   // this return, requireView would throw.
                   if(!isAdded) return

                       userProfile = JSON.parseObject(respone,UserProfileBean::class.java)
                       userProfile?.let {bean->
                           val userData = userDataManager.userData
                           // Own profile: copies the server fields into the cached user data,
                           // saves them with update() and posts UpdateMineUIEvent so that
                           // subscribers can refresh.
                           if(userData.usr_id == userId){
                               userData.apply {
                                   last_login = bean.last_login
                                   email_verified = bean.email_verified
                                   state = bean.state
                                   match_gender = bean.match_gender
                                   city = bean.city
                                   create_dt = bean.create_dt
                                   latitude = bean.latitude
                                   membership = bean.membership
                                   birthday = bean.birthday
                                   gender = bean.gender
                                   country = bean.country
                                   longitude = bean.longitude
                                   photo_verified_status = bean.photo_verified_status
                                   username = bean.username
                                   usr_id = bean.usr_id
                                   about_me = bean.about_me
                                   partner_username = bean.partner_username
                                   partner_birthday = bean.partner_birthday
                                   partner_gender = bean.partner_gender
                                   private_photos = bean.private_photos
                                   public_photos =bean.public_photos
                               }

                               userDataManager.update()
                               RxBus.get().post(UpdateMineUIEvent())
                           }
                       }
                       // Renders the new bean; if parsing yielded null, updateUI does nothing.
                       updateUI()
            }

            override fun onError(code: Int, message: String) {
                if(!isAdded)return
                // Shows the error in the empty view with a try-again action. Each tap shows
                // loading and issues a new request.
                requireView().findViewById<EmptyView>(R.id.view_empty)?.apply {
                    setEmptyMessage(message, (getString(R.string.try_again)),{
                        showLoadding()
                        loadUserProfile()
                    })
                }
            }
        })
        addCallStack(call)
    }

    /**
     * Renders the whole profile from userProfile. Safe to call repeatedly, as the like callback
     * and loadUserProfile both do, because every view state is set again on each call.
     */
    fun updateUI() {
        userProfile?.let {u->
            val sb = StringBuffer()
            sb.append(u.username)
            if(!u.birthday.isNullOrEmpty()){
                sb.append(",  ")
                sb.append(u.birthday.getDate("yyyy-MM-dd").getAge())
            }
            // The partner is appended only when isCouple accepts the gender and both
            // partner_username and partner_birthday are non-empty.
            if(_mActivity.isCouple(u.gender)){
                if(!u.partner_username.isNullOrEmpty()&&!u.partner_birthday.isNullOrEmpty()){
                    sb.append("  &  ")
                    sb.append(u.partner_username)
                    sb.append(",  ")
                    sb.append(u.partner_birthday.getDate("yyyy-MM-dd").getAge())
                }
            }
            name?.text = (sb.toString())

            gneder?.text = (genders.getValue(u.gender.toString()))

            val locationInfo = _mActivity.bulidLocationInfo(u)

            userinfo?.text = (locationInfo)
            // The location line is hidden when bulidLocationInfo returns null or empty.
            userinfo?.visibility = if (locationInfo.isNullOrEmpty()) View.GONE else View.VISIBLE

            if(u.about_me.isNullOrEmpty()){
                // The whole about-me block is hidden, not just its text, when there is no text.
                requireView().findViewById<ConstraintLayout>(R.id.layout_aboutme).visibility = View.GONE
            }else{
                requireView().findViewById<ConstraintLayout>(R.id.layout_aboutme).visibility = View.VISIBLE
                aboutMe?.text = (u.about_me)
            }

            // The badge shows only when photo_verified_status equals
            // AppConstant.verifyStatusVerified.
            verificationLayout?.visibility = if (AppConstant.verifyStatusVerified == u.photo_verified_status) View.VISIBLE else View.GONE

            var tip = ""
            // The tip is cleared only on a mutual like: liked_me is 1 or 2 and i_liked is 1.
            // Example: liked_me=2 and i_liked=1 give an empty tip, while liked_me=1 and i_liked=0
            // set the tip.
            if (!((u.liked_me == 1 || u.liked_me == 2) && u.i_liked == 1)) {
                tip = getString(R.string.when_match_you_can_see_private_photo)
            }
            // The tip is written into each private photo's desc before the adapter is built from
            // the bean.
            u.private_photos.forEach {
                it.desc =tip
            }

            // A new adapter is built on every render, so the pager starts from its first page
            // again, and the indicator is reset to index 0 to match.
            adapter = MatcherUserAdapter(_mActivity, u)
            viewpager?.adapter = adapter
            adapter?.setOnItemClickLitener(object : SimpleOnItemClickListener() {
                override fun onItemClick(viewHolder: RecyclerView.ViewHolder?, position: Int) {
                    // Opens the image browser for the whole bean at the tapped position.
                    ImageBrowserActivity.intentTo(_mActivity, u, position)
                }
            })
            updateSelectPhoto(0)

            val emptyView = requireView().findViewById<EmptyView>(R.id.view_empty)
            // If the empty view is still visible from loading or an error, it fades out over 300
            // ms and is set to GONE only when the animation ends.
            if (emptyView!= null&&emptyView.getVisibility() == View.VISIBLE) {
                ViewCompat.animate(emptyView)
                        .alpha(0f).setDuration(300).setListener(object : ViewPropertyAnimatorListenerAdapter() {
                    override fun onAnimationEnd(view: View?) {
                        emptyView.setVisibility(View.GONE)
                    }
                }).start()
            }

            dislike!!.visibility = View.GONE
            // Repeats init's own-profile hiding, because this bean may have come from the server
            // for the user's own id.
            if (u.usr_id == userDataManager.userData.usr_id ){
                report!!.visibility = View.GONE
                like!!.visibility = View.GONE
                message!!.visibility=View.GONE
            }else{
                message!!.visibility = View.VISIBLE
                // Like shows only when i_liked is 0.
                like!!.setVisible(u.i_liked == 0)

                val marginLeft = _mActivity.dp2px(20)
                // Dislike was set to GONE just above, so whenever like is visible this branch
                // gives it 65dp, with a 20dp left margin. The 55dp branch applies only when like
                // is hidden.
                if(like!!.visibility==View.VISIBLE && dislike!!.visibility==View.GONE){
                    val size = _mActivity.dp2px(65)
                    like?.let {
                        val params = LinearLayout.LayoutParams(size, size)
                        params.leftMargin = marginLeft
                        it.layoutParams = params
                    }
                }else{
                    val size = _mActivity.dp2px(55)
                    like?.let {
                        val params = LinearLayout.LayoutParams(size, size)
                        params.leftMargin = marginLeft
                        it.layoutParams = params
                    }
                }
            }

        }
    }
    /**
     * Shows "index+1 / count"; for example, index 0 with 3 photos gives "1 / 3". The indicator is
     * hidden when the adapter has 0 or 1 pages. The adapter must already exist.
     */
    fun updateSelectPhoto(index: Int) {
        val count = adapter!!.count
        if ( 1>= count){
            selectPhoto?.visibility = View.GONE
        }else{
            selectPhoto?.visibility = View.VISIBLE
            selectPhoto?.text = (index + 1).toString() + " / " + count
        }
    }

    companion object {

        val KEY_USER_ID = "user_id"
        /**
         * Puts usr_id under KEY_USER_ID, which onCreate reads back into userId.
         */
        fun newInstance(usr_id: String): UserProfileFragment {
            val fragment = UserProfileFragment()
            val bundle = Bundle()
            bundle.putString(KEY_USER_ID, usr_id)
            fragment.arguments=(bundle)
            return fragment
        }
    }
}
