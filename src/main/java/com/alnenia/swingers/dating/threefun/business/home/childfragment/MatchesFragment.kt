/*
 * Shows match candidates one at a time and refills the queue from the server. Startup asks for
 * storage and fine location, and a location grant leads to hideOrSearch. That path either shows
 * the hidden message or runs searchNowFilterResult. A search clears the queue, then calls
 * loadMatch directly or first asks KLocationManager, whose onSuccess/onError callbacks come back
 * here. Each response is merged into datas by setDatas, and replaceCurFragment puts the head
 * profile into fl_content. MatchSkipUserEvent pops that head. The init flag, lastRequest timestamp
 * and datas queue are shared by all these paths.
 */
package com.alnenia.swingers.dating.threefun.business.home.childfragment

import android.Manifest
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter
import android.view.View
import com.flurry.android.FlurryAgent
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.quavimex.android.utils.AndroidUtils
import com.orhanobut.logger.Logger
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.busevent.HideMatchEvent
import com.alnenia.swingers.dating.threefun.busevent.MatchSkipUserEvent
import com.alnenia.swingers.dating.threefun.busevent.ReSearchEvent
import com.alnenia.swingers.dating.threefun.business.match.FilterFragment
import com.alnenia.swingers.dating.threefun.business.match.MatcherUserFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.getAge
import com.alnenia.swingers.dating.threefun.extension.getDate
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.location.OnGetLocationListener
import com.alnenia.swingers.dating.threefun.manager.KLocationManager
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil
import com.alibaba.fastjson.JSON
import io.reactivex.Flowable
import io.reactivex.Single
import kotlinx.android.synthetic.main.fragment_matches.*
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragment
import retrofit2.Call
import java.util.concurrent.TimeUnit

/**
 * Implements OnGetLocationListener so KLocationManager can call back the onSuccess/onError methods
 * near the end of the class.
 */
class MatchesFragment : KFragment(), OnGetLocationListener {

    /**
     * 每天可浏览的用户个数上限，由服务器返回
     */
    companion object {
        /**
         * A companion var, so every instance sees the same value; each successful response
         * overwrites it from "max_browse_profile_per_day".
         */
        var max_browse_count: Int = 100
    }

    /**
     * Page size sent as the offset argument of matchUsers.
     */
    private val offset = 20
    /**
     * Queue of candidates; datas[0] is always the profile on screen, and skipNext removes it.
     */
    private var datas = mutableListOf<UserProfileBean>()
    /**
     * Start index sent to the server; searchNowFilterResult resets it to 0.
     */
    private var fromIndex = 0
    /**
     * False until either the 1-second timer fires or a request finishes, so
     * onResume/onSupportVisible leave the first load to the permission callback.
     */
    private var init = false
    private var lastUserProfile: UserProfileBean? = null
    /**
     * Wall-clock milliseconds of the latest loadMatch call, compared against 600000 ms to decide
     * on a refresh.
     */
    private var lastRequest: Long = 0


    override fun getLayoutId(): Int = R.layout.fragment_matches

    override fun init(savedInstanceState: Bundle?) {
        // 1秒后标记初始化完成
        Single.timer(1000, TimeUnit.MILLISECONDS)
                .subscribe { _ -> init = true }
        // Must precede any event, since the @Subscribe methods only receive events while
        // registered; onDestroyView undoes it.
        RxBus.get().register(this@MatchesFragment)
        // requestEach emits one result per permission; only the location result is handled, and
        // the storage result is ignored.
        rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION).subscribe {
            if (it.name == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (it.granted) {
                    FlurryAgent.logEvent("location_permission_granted")
                    // A null settings object gives false here, so the search runs.
                    hideOrSearch(userDataManager.userData.settings?.hide_from_all == 1)
                } else {
                    FlurryAgent.logEvent("location_permission_denied")
                    emptyView?.setEmptyMessage(R.string.location_authorization_denied, R.string.open_settings) {
                        goToSetting()
                    }
                }
            }
        }
    }

    /**
     * Opens this app's page in system settings so the user can grant location after denying it.
     */
    internal fun goToSetting() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.fromParts("package", AndroidUtils.getPackageName(_mActivity), null)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!init) {
            return
        }
        emptyView?.apply {
            // Reading the empty view's text tells whether the denied screen is up; if the
            // permission has since been granted, a reload runs even inside the 10-minute window.
            val messageText = mMessage?.text.toString()
            if (System.currentTimeMillis() - lastRequest > 600000
                    || (messageText == getString(R.string.location_authorization_denied) && rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION))) {
                // 超过10分钟如果没有获取数据,那么再次获取
                hideOrSearch(userDataManager.userData.settings?.hide_from_all == 1)
            }
        }
    }

    /**
     * Unlike onResume, only the elapsed-time condition triggers a reload here.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if (!init) {
            return
        }
        emptyView?.apply {
            if (System.currentTimeMillis() - lastRequest > 600000) {
                // 超过10分钟如果没有获取数据,那么再次获取
                hideOrSearch(userDataManager.userData.settings?.hide_from_all == 1)
            }
        }
    }


    /**
     * Builds the match query from user data and the filter preferences, then sends it
     * asynchronously; results arrive in setDatas, and failures show a retry screen.
     */
    internal fun loadMatch(from: Int, offset: Int) {

        var minAge = AppConstant.DEFAULT_MATCH_MINAGE
        var maxAge = AppConstant.DEFAULT_MATCH_MAXAGE
        val gender: Int
        var latitude = "40.72106082538313"
        var longitude = "-74.01214256724246"

        val sp = AppConstant.MATCHFILTERCONDITION.getSharedPreference()
        val matchLocation = sp.getInt(AppConstant.SPKEY_MATCH_LOCATION, AppConstant.DEFAULT_MATCH_LOCATION)
        val cacheLocation = AppConstant.SPNAME_CACHE.getSharedPreference()
        val userData = userDataManager.userData
        if (!userData.birthday.isNullOrEmpty()) {
            // Missing bounds are derived from the birthday and saved: age 30 gives 18..42, while
            // age 8 gives -4, which is clamped to 0.
            if (userData.match_max_age == 0 || userData.match_min_age == 0) {
                val age = userData.birthday!!.getDate("yyyy-MM-dd").getAge()
                userData.match_max_age = age + 12
                userData.match_min_age = age - 12
                if (userData.match_min_age < 0) {
                    userData.match_min_age = 0
                }
                userDataManager.update()
            }

            minAge = userData.match_min_age
            maxAge = userData.match_max_age
        }

        gender = userData.match_gender

        // A custom filter location uses the filter preferences' coordinates. Otherwise coordinates
        // fall back from cached values to the profile's coordinates to the literals above.
        // Distance comes from the same preference key in both branches.
        val distance: String = if (matchLocation != AppConstant.DEFAULT_MATCH_LOCATION) {
            // 用户自己选的location
            latitude = sp.getString(AppConstant.SPKEY_MATCH_LATITUDE, latitude)
            longitude = sp.getString(AppConstant.SPKEY_MATCH_LONGITUDE, longitude)
            sp.getString(AppConstant.SPKEY_MATCH_DISTANCE, AppConstant.DEFAULT_MATCH_DISTANCE)
        } else {
            // 用户自己默认的位置
            latitude = cacheLocation.getString(AppConstant.SPKEY_LATITUDE, if (userData.latitude.isNullOrEmpty()) latitude else userData.latitude)
            longitude = cacheLocation.getString(AppConstant.SPKEY_LONGITUDE, if (userData.longitude.isNullOrEmpty()) longitude else userData.longitude)
            sp.getString(AppConstant.SPKEY_MATCH_DISTANCE, AppConstant.DEFAULT_MATCH_DISTANCE)
        }
        // Set before the call is sent, so the 10-minute window counts from the request even when
        // it fails.
        lastRequest = System.currentTimeMillis()

        val call = RestClient.getInstance().matchUsers(minAge.toString(), maxAge.toString(), gender.toString(), latitude, longitude, distance, from.toString(), offset.toString())
        call.enqueue(object : CustomCallBack() {

            override fun onFinish(call: Call<String>) {
                super.onFinish(call)
                // Runs on success and failure alike, so a failed first request still enables the
                // resume/visible refresh checks.
                init = true
            }

            override fun onSuccess(call: Call<String>, respone: String) {
                val jsonObject = JSON.parseObject(respone)
                max_browse_count = jsonObject.getIntValue("max_browse_profile_per_day")
                // The "data" field holds a JSON array of profiles, parsed straight into beans.
                val list = JSON.parseArray<UserProfileBean>(jsonObject.getString("data"), UserProfileBean::class.java)
                setDatas(list)
            }

            override fun onError(code: Int, message: String) {
                emptyView?.apply {
                    setEmptyMessage(R.string.network_error, R.string.try_again) {
                        showLoadding()
                        // The retry repeats the same index and page size.
                        loadMatch(fromIndex, offset)
                    }
                }
            }

        })
        addCallStack(call)
    }


    /**
     * Linear scan comparing usr_id only.
     */
    private fun containsProfile(user: UserProfileBean): Boolean {
        for (bean in datas) {
            if (bean.usr_id == user.usr_id) {
                return true
            }
        }
        return false
    }

    /**
     * set datas
     */
    fun setDatas(list: List<UserProfileBean>?) {
        // Network callbacks can arrive after the fragment is detached; nothing is touched then.
        if (!isAdded) {
            return
        }
        if (!CollectionUtil.isNullOrEmpty(list)) {
            // Flowable.fromIterable runs synchronously, so each item is added before the next is
            // checked; repeats within the same list are dropped too.
            Flowable.fromIterable(list)
                    .filter { !containsProfile(it) }
                    .forEach { datas.add(it) }
        }
        // An empty queue after merging offers a button that opens FilterFragment via the
        // overridden start.
        if (datas.isEmpty()) {
            emptyView?.setEmptyMessage(R.string.invite_people_join_us, R.string.edit_filters) {
                start(FilterFragment())
            }
        } else {
            replaceCurFragment()
        }
    }

    /**
     * 移除当前用户并显示下一个
     *
     * @param event
     */
    @Subscribe
    fun skipNext(event: MatchSkipUserEvent) {
        if (!isAdded) {
            return
        }
        Logger.d(event)
        if (datas.size > 0) {
            // The removed profile keeps the user's choice: i_liked becomes 1 when matched,
            // otherwise 0.
            lastUserProfile = datas.removeAt(0)
            lastUserProfile?.i_liked = if (event.matched) 1 else 0
            if (datas.isEmpty()) {
                // Only an emptied queue triggers a fetch; otherwise the next queued profile is
                // shown.
                loadMatch(fromIndex, offset)
            } else {
                replaceCurFragment()
            }
        } else {
            // An event with nothing queued clears the card and falls back to the invite message.
            lastUserProfile = null
            removeFragment()
            if (emptyView != null) {
                emptyView.setEmptyMessage(R.string.invite_people_join_us, R.string.edit_filters) {
                    start(FilterFragment())
                }
            }
        }
    }

    /**
     * 收到隐藏匹配事件时触发
     *
     * @param event
     */
    @Subscribe
    fun hideMatch(event: HideMatchEvent) {
        if (!isAdded) {
            return
        }
        hideOrSearch(event.hide)
    }

    internal fun hideOrSearch(hide: Boolean) {
        if (hide) {
            removeFragment()
            // The hidden message's action asks MainActivity to change the setting with "0".
            emptyView?.setHideMessage {
                (_mActivity as MainActivity).changeSetting("0")
            }
        } else {
            searchNowFilterResult()
        }
    }

    /**
     * 按当前过滤条件重新搜索匹配
     *
     * @param event
     */
    @Subscribe
    fun searchNowFilterResult(event: ReSearchEvent? = null) {
        Logger.d("searchNowFilterResult")
        if (!isAdded) {
            return
        }
        // A search needs hide_from_all to be exactly 0 (a null settings object blocks it) and a
        // granted location permission. The default parameter lets both RxBus and direct callers
        // use it.
        if (userDataManager.userData.settings?.hide_from_all == 0
                && rxPermissions != null
                && rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {

            // Clears the card, queue and index so the new results replace rather than extend the
            // old ones.
            removeFragment()
            emptyView?.showLoadding()
            datas.clear()
            fromIndex = 0
            // A custom filter location needs no device fix, so the request goes out at once.
            if (AppConstant.MATCHFILTERCONDITION.getSharedPreference().getInt(AppConstant.SPKEY_MATCH_LOCATION, AppConstant.DEFAULT_MATCH_LOCATION) != AppConstant.DEFAULT_MATCH_LOCATION) {
                loadMatch(fromIndex, offset)
            } else {
                KLocationManager.instance.getLocation(this)
            }
        }
    }

    override fun onSuccess(location: Location?) {
        // The Location argument is not read; loadMatch takes coordinates from preferences and user
        // data.
        loadMatch(fromIndex, offset)
    }

    override fun onError(throwable: Throwable?) {
        // 如果定位失败，显示错误界面。 显示的界面可能会覆盖 权限获取页面
        emptyView?.setEmptyMessage(R.string.network_error, R.string.try_again) {
            searchNowFilterResult()
        }
    }

    /**
     * 显示MatcherUserFragment并隐藏emptyView
     */
    private fun replaceCurFragment() {
        // Shows datas[0] as a MatcherUserFragment and fades out the empty view.
        if (!isAdded || CollectionUtil.isNullOrEmpty(datas)) {
            return
        }
        val prevFragment = childFragmentManager.findFragmentById(R.id.fl_content)
        val transaction = childFragmentManager.beginTransaction()
        if (prevFragment != null) {
            // The slide animation applies only when a card is being replaced, so the first card
            // appears without it.
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out2)
        }
        // Commits synchronously, and no exception is raised if the state was already saved.
        transaction.replace(R.id.fl_content, MatcherUserFragment.newInstance(datas[0])).commitNowAllowingStateLoss()
        if (emptyView.visibility == View.VISIBLE) {
            emptyView.let {
                ViewCompat.animate(it).alpha(0f)
                        .setDuration(300)
                        .setListener(object : ViewPropertyAnimatorListenerAdapter() {
                            override fun onAnimationEnd(view: View?) {
                                // Alpha goes back to 1 after hiding, so the view is opaque when a
                                // later message makes it visible again.
                                it.visibility = View.GONE
                                it.alpha = 1f
                            }
                        }).start()
            }
        }
    }

    /**
     * remove old Fragment
     */
    private fun removeFragment() {
        if (!isAdded) {
            return
        }
        // Removes whatever card occupies fl_content, if any.
        childFragmentManager.findFragmentById(R.id.fl_content)?.let {
            childFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        RxBus.get().unregister(this)
        super.onDestroyView()
    }

    /**
     * Opens fragments on the parent's stack; this assumes the parent is a SupportFragment,
     * otherwise the cast throws.
     */
    override fun start(toFragment: ISupportFragment?) {
        (parentFragment as SupportFragment).start(toFragment)
    }
}
