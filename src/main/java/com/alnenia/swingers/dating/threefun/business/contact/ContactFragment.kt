/*
 * Shows one of four contact lists, chosen by the position argument (0 liked by me, 1 liked me, 2
 * matches, 3 passed), paging them from the server 20 at a time into a swipe-menu list. onRefresh
 * resets fromIndex to 0 and onLoadMore advances it by offset; both call loadData, which picks the
 * endpoint by position and replaces or appends datas. Swipe menus call MainActivity's like and
 * dislike and then remove rows, and a ProspectsRefresh bus event whose type matches this tab
 * reloads it. Tab 0 loads in init, other tabs load in onLazyInitView and later reload from badge
 * counts when they become visible.
 */
package com.alnenia.swingers.dating.threefun.business.contact

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.alibaba.fastjson.JSON
import com.facebook.drawee.view.SimpleDraweeView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.quavimex.android.extension.setImageUriAndDefImage
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.WrapContentLinearLayoutManager
import com.quavimex.android.widget.adapter.BaseSwipMenuAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.quavimex.android.widget.recycler.RecyclerHelper
import com.quavimex.android.widget.recycler.onRecyclerEventListener
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.busevent.ProspectsRefreshEvent
import com.alnenia.swingers.dating.threefun.business.contact.bean.ContactBean
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.calLastLoginInfo
import com.alnenia.swingers.dating.threefun.extension.getAge
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDate
import com.alnenia.swingers.dating.threefun.extension.getDateString
import com.alnenia.swingers.dating.threefun.extension.getDistance
import com.alnenia.swingers.dating.threefun.extension.getGenderDefResId
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.extension.isCouple
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil
import com.alnenia.swingers.dating.threefun.view.EmptyView
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import kotlinx.android.synthetic.main.fragment_contact.*
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragment
import retrofit2.Call

/**
 * Implements onRecyclerEventListener so RecyclerHelper can call onRefresh and onLoadMore.
 */
class ContactFragment : KFragment(),onRecyclerEventListener{

    /**
     * Starting at index zero makes loadData's success path clear datas before adding, so the list
     * is replaced rather than appended.
     */
    override fun onRefresh() {
        fromIndex = 0
        loadData()
    }

    /**
     * Moves to the next page, for example from 0 to 20 and then from 20 to 40. If the load fails,
     * onError takes this step back so the same page can be requested again.
     */
    override fun onLoadMore() {
        fromIndex += offset
        loadData()
    }

    /**
     * Server start index of the next request. A value of 0 marks a full reload in every callback
     * of loadData.
     */
    internal var fromIndex = 0
    /**
     * Page size, and also the more-pages test: a reply with 20 or more items keeps load-more on,
     * while 13 items ends paging.
     */
    internal val offset = 20

    // 0-likedbyme 1-likedme 2-matches 3-passed
    private var position: Int = 0
    /**
     * Handed to recyclerHelper in init. It shows the loading, error and empty states.
     */
    private val emptyview by lazy {
         EmptyView(_mActivity)
    }

    /**
     * Lazy because swipeBackLayout and recycler_contact are view references that exist only after
     * the view is created. It is first used in init.
     */
    internal val recyclerHelper by lazy { RecyclerHelper(_mActivity, swipeBackLayout, recycler_contact, this) }

    /**
     * Key and value pairs read from gender.mustache. Each row maps t.gender, as a string, to its
     * label through this list.
     */
    val genders by lazy {  MustacheUtils.getInstance().getDataList(this._mActivity, "gender.mustache") }
    /**
     * The shared list behind the adapter. loadData clears it and appends to it, and the click
     * handlers index it by adapter position.
     */
    var datas = mutableListOf<ContactBean>()

    /**
     * The menu layout is fixed by the tab on first access, so position must already be set in
     * onCreate. Tab 3 gets the like menu, tab 1 gets dislike or like, and every other tab gets
     * dislike.
     */
    val contactAdapter: BaseSwipMenuAdapter<ContactBean> by lazy {
        val menuLayoutId = when (position) {
            3 -> R.layout.swipmenu_item_like
            1 -> R.layout.swipmenu_item_dislike_or_like
            else -> R.layout.swipmenu_item_dislike
        }
        var adapter = object : BaseSwipMenuAdapter<ContactBean>(_mActivity, R.layout.item_userinfo, menuLayoutId, datas) {
            // Here position is the row index and shadows the fragment's tab position.
            override fun swipeConvert(holder: ViewHolder?, t: ContactBean, position: Int) {
                    holder?.let {
                        val simpleDraweeView = it.getView<SimpleDraweeView>(R.id.sdv_avatar)
                        // Passes an empty string when there is no photo icon, together with the
                        // gender's default image.
                        simpleDraweeView.setImageUriAndDefImage(t.photo?.icon ?: "", t.gender.getGenderDefResId())

                        // Builds the text "username,  age", and for couples appends "  &  partner,
                        // age". The age is computed from a birthday in "yyyy-MM-dd" format.
                        val sb = StringBuffer()
                        sb.append(t.username)
                        if (!t.birthday.isNullOrEmpty()) {
                            sb.append(",  ")
                            sb.append(t.birthday.getDate("yyyy-MM-dd").getAge())
                        }

                        // The partner part is added only when the gender counts as a couple and
                        // both the partner name and the partner birthday are non-empty.
                        if (_mActivity.isCouple(t.gender)) {
                            if (!t.partner_username.isNullOrEmpty()) {
                                if (!t.partner_birthday.isNullOrEmpty()) {
                                    sb.append("  &  ")
                                    sb.append(t.partner_username)
                                    sb.append(",  ")
                                    sb.append(t.partner_birthday.getDate("yyyy-MM-dd").getAge())
                                }
                            }
                        }
                        holder.setText(R.id.tv_username, sb.toString())
                        // Looks up the label by string key. A gender with no match sets null text.
                        val loopup = genders.firstOrNull { it.key == t.gender.toString() }
                        holder.setText(R.id.tv_userinfo, loopup?.value)

                        holder.setText(R.id.tv_location, bulidLocationInfo(t) )

                        // The unread marker shows for any has_viewed value other than 1.
                        holder.setVisible(R.id.iv_unchecked, t.has_viewed != 1)

                        // Shows the dislike date if there is one, otherwise like_date. Both are
                        // parsed as "yyyy-MM-dd HH:mm:ss".
                        if (!t.disliked_dt.isNullOrEmpty())
                            holder.setText(R.id.tv_time, bulidTime(t.disliked_dt))
                        else
                            holder.setText(R.id.tv_time, bulidTime(t.like_date))
                    }
            }

            private fun bulidTime(date: String): String {
                return date.getDate("yyyy-MM-dd HH:mm:ss").getDateString()
            }

            // Distance is shown when the user liked me, when on tab 1 or 2, or when their
            // show_distance setting is 1 or missing. Otherwise the row shows only last-login text.
            private fun bulidLocationInfo(bean: ContactBean): String {
                val fromLikedTab = 1 == position || 2 == position

                if (bean.liked_me == 1 || fromLikedTab || (bean.settings?.show_distance ?: 1) == 1 ) {
                    //use app cache latitude
                    val sp = AppConstant.SPNAME_CACHE.getSharedPreference()
                    var tolatitude = userDataManager.userData.latitude
                    var tolongitude = userDataManager.userData.longitude
                    tolatitude = sp.getString(AppConstant.SPKEY_LATITUDE, tolatitude)
                    tolongitude = sp.getString(AppConstant.SPKEY_LONGITUDE, tolongitude)

                    // If either coordinate is empty, this falls through to the last-login text
                    // alone.
                    if (!tolongitude.isNullOrEmpty() && !tolatitude .isNullOrEmpty()) {
                        val dis = _mActivity.getDistance(bean.latitude, bean.longitude, tolatitude, tolongitude)
                        // On tabs 1 and 2 the liked flag is forced to 1 instead of bean.liked_me.
                        // show_online_status defaults to 1 when settings are missing.
                        var online = _mActivity.calLastLoginInfo(bean.last_login, bean.settings?.show_online_status ?: 1, if (fromLikedTab) 1 else bean.liked_me)
                        // Produces the distance text followed by ",  " and the online text. No
                        // separator is added when the online text is empty.
                        if (!online.isNullOrEmpty()) online = ",  $online"
                        return dis + online
                    }
                }

                return _mActivity.calLastLoginInfo(bean.last_login, bean.settings?.show_online_status ?: 1, if (fromLikedTab) 1 else bean.liked_me)
            }
        }

        // The first open marks the row as viewed locally, which hides its unread marker, and then
        // opens the profile through start, which routes to the parent fragment.
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(holder: RecyclerView.ViewHolder?, position: Int) {
                val bean = datas[position]
                if (bean.has_viewed == 0) {
                    bean.has_viewed = 1
                    adapter.notifyDataSetChanged()
                }
                start(UserProfileFragment.newInstance(bean.usr_id))
            }
        })

        // Outside tab 3, menu item 0 means dislike. Any other item, or any item on tab 3, means
        // like.
        adapter.setOnMenuItemClickListener({ adapterPosition, menuBridge, menuPosition ->

            val bean = datas[adapterPosition]
            if (3 != position && menuPosition == 0) //dislike from like
                (_mActivity as MainActivity).dislikeUser(bean.usr_id) {
                    // The row is removed in MainActivity's callback, using the adapterPosition
                    // captured when the menu was tapped.
                    contactAdapter.removeItem(adapterPosition)
                    if(CollectionUtil.isNullOrEmpty(contactAdapter.datas))
                        setEmptyMessage()
                }
            else
                (_mActivity as MainActivity).likeUser(bean.usr_id, bean.username) { matched ->
                    if (matched)
                        // A like removes the row only when it produced a match. The empty check
                        // runs in both cases.
                        contactAdapter.removeItem(adapterPosition)
                    if(CollectionUtil.isNullOrEmpty(contactAdapter.datas))
                        setEmptyMessage()
                } //like from dislike

            false
        })
        adapter
    }

    /**
     * The tab comes from the arguments set by newInstance. Without arguments it stays on tab 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            position = it.getInt(ARG_POSITION)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_contact
    }

    /**
     * Registers with the bus so onRefreshMatches gets events. onDestroyView unregisters it.
     */
    override fun init(savedInstanceState: Bundle?) {
        RxBus.get().register(this)

        swipeBackLayout.setOnRefreshListener { this@ContactFragment.onRefresh() }
        var linearLayoutManager = WrapContentLinearLayoutManager(_mActivity,
                LinearLayoutManager.VERTICAL, false)
        recycler_contact.layoutManager = linearLayoutManager
        recycler_contact.addItemDecoration(HorizontalDividerItemDecoration.Builder(activity)
                .color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb))
                .size(_mActivity.resources.getDimensionPixelSize(R.dimen.divider_height))
                .build()
        )

        // The first access to contactAdapter builds it here, after onCreate has set position.
        recyclerHelper.setLoadMoreAdapter(contactAdapter, emptyview)
        // Only tab 0 loads here. Other tabs wait for onLazyInitView. The loading view is shown
        // after the request is queued because the request runs asynchronously.
        if(position == 0)   //liked by me
            this.onRefresh()
        emptyview.showLoadding()
    }

    override fun onDestroyView() {
        RxBus.get().unregister(this)
        super.onDestroyView()
    }

    /**
     * Set only in onLazyInitView for tabs other than 0, so onSupportVisible checks badges only
     * after such a tab's first load.
     */
    private var requested: Boolean = false
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)

        if(0 != this@ContactFragment.position){
            this.onRefresh()
            requested = true
            emptyview.showLoadding()
        }
    }

    /**
     * On tab 1 with new likes, or tab 2 with new matches, this zeroes the counter and reloads,
     * then shows the refresh spinner after 200 ms. Zeroing the counter first stops a repeat reload
     * each time the tab becomes visible.
     */
    private fun onResetRefresh(){
        //clear badge
        userDataManager.userData.badge_count?.let {
            if (1 ==  position && it.new_liked_me_cnt > 0) {
                //clear badge
                it.new_liked_me_cnt = 0
                this.onRefresh()
                swipeBackLayout?.let {
                    it.postDelayed({
                        it.isRefreshing = true
                    }, 200)
                }
            } else if (2 == position && it.new_match_cnt > 0) {
                //clear badge
                it.new_match_cnt = 0
                this.onRefresh()
                swipeBackLayout?.let {
                    it.postDelayed({
                        it.isRefreshing = true
                    }, 200)
                }
            }
            // Makes Unit the explicit result of the let block.
            Unit
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()

        if(requested)
            onResetRefresh()
    }

    /**
     * Reloads only when event.type equals this tab's position. Other tabs ignore the event.
     */
    @Subscribe(tags = [Tag("ProspectsRefresh")])
    fun onRefreshMatches(event: ProspectsRefreshEvent) {
        if(event.type == position)
            this@ContactFragment.onRefresh()
    }


    fun loadData() {
        // Returns without a request once the view reference is null.
        if(recycler_contact == null)
            return

        var call: retrofit2.Call<String>? = null
        var cb = object : CustomCallBack() {
            override fun onSuccess(call: Call<String>, respone: String) {
                // The reply is a JSON object whose "list" field is parsed into ContactBean items.
                var array = JSON.parseArray(JSON.parseObject(respone).getString("list"), ContactBean::class.java)

                // An empty first page shows the tab's empty message. An empty later page falls
                // into the else branch, adds nothing, and turns load-more off because 20 <= 0 is
                // false.
                if(this@ContactFragment.fromIndex == 0 && CollectionUtil.isNullOrEmpty(array)){
                    this@ContactFragment.setEmptyMessage()
                }else {
                    if(this@ContactFragment.fromIndex == 0){
                        this@ContactFragment.datas.clear()

                        // A first page on tab 2 or 1 zeroes that tab's badge counter and posts
                        // UpdateUnreadMessagCount so that subscribers refresh their counts.
                        val bege_count = userDataManager.userData.badge_count
                        if(2 == position) {
                            if(bege_count != null)  bege_count.new_match_cnt = 0

                            RxBus.get().post("UpdateUnreadMessagCount", "")
                        }else if(1 == position){
                            if(bege_count != null)   bege_count.new_liked_me_cnt = 0

                            RxBus.get().post("UpdateUnreadMessagCount", "")
                        }
                    }

                    this@ContactFragment.datas.addAll(array)
                    // The first argument tells a refresh from a load-more. The second keeps paging
                    // on only when a full page came back.
                    recyclerHelper.hasLoadMore(this@ContactFragment.fromIndex == 0, this@ContactFragment.offset <=  array.size)
                    contactAdapter.notifyDataSetChanged()
                    this@ContactFragment.emptyview?.visibility = View.GONE
                }
            }

            override fun onError(code: Int, message: String) {
                // A first-page error shows a network error with a retry that calls onRefresh. A
                // later-page error reports the failure and moves fromIndex back one page, never
                // below 0.
                if(this@ContactFragment.fromIndex == 0) {
                    emptyview?.setEmptyMessage(R.string.network_error, R.string.try_again) {
                        emptyview.showLoadding()
                        this@ContactFragment.onRefresh()
                    }
                }
                else {
                    recyclerHelper.loadMoreError()
                    this@ContactFragment.fromIndex -= offset
                    if (this@ContactFragment.fromIndex < 0) this@ContactFragment.fromIndex = 0
                }
            }

            // Stops the pull-to-refresh spinner here, whether the request succeeded or failed.
            override fun onFinish(call: Call<String>) {
                super.onFinish(call)
                swipeBackLayout?.let {
                    it.isRefreshing = false
                }
            }

        }

        // Positions outside 0 to 3 leave call null, so no request is sent.
        when (position) {
            0 -> {//liked
                call = RestClient.getInstance().iLikeList(fromIndex.toString(), offset.toString())
            }
            1 -> //likedme
                call = RestClient.getInstance().likedMeList(fromIndex.toString(), offset.toString())
            2 -> //matched
                call = RestClient.getInstance().matchedList(fromIndex.toString(), offset.toString())
            3 -> //passed
                call = RestClient.getInstance().passedList(fromIndex.toString(), offset.toString())
        }

        call?.let {
            it.enqueue(cb)
            addCallStack(it)
        }
    }

    /**
     * Clears the adapter and shows the tab's description. A position outside 0 to 3 passes
     * resource id 0. The button selects tab 0 of HomeFragment when the grandparent fragment is
     * one.
     */
    private fun setEmptyMessage() {
        contactAdapter.clear();
        val descResId = when(position){
            0-> R.string.no_likedbyme_description
            1 -> R.string.no_likedme_description
            2 -> R.string.no_matches_description
            3-> R.string.no_passed_description
            else -> 0
        }
        emptyview?.setEmptyMessage(descResId, R.string.browse_matches) {
           val homeFragment = parentFragment?.parentFragment as? HomeFragment
           homeFragment?.selectTab(0)
        }
    }

    companion object {
        /**
         * Key under which newInstance stores the tab and onCreate reads it back.
         */
        private val ARG_POSITION = "position"

        /**
         * @return A new instance of fragment ContactFragment.
         */
        fun newInstance(position: Int): ContactFragment {
            // The tab is kept in the arguments Bundle, which the fragment framework restores when
            // the fragment is recreated.
            val fragment = ContactFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Navigation goes through the parent fragment, which must be a SupportFragment or the cast
     * throws.
     */
    override fun start(toFragment: ISupportFragment?) {
        (parentFragment as SupportFragment).start(toFragment)
    }
}
