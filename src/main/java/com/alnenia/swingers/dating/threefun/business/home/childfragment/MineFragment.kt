/*
 * Shows the signed-in user's profile summary and sends taps on its entries to other screens, most
 * of them opened through the parent fragment. init registers the fragment on RxBus, sets the click
 * handlers and decides from a cached list of user ids whether the gender entry is shown. It then
 * fills the views through updateUI, which runs again whenever an UpdateMineUIEvent is posted. The
 * gender picker dialog, its adapter and selectgender share one value: the adapter marks the entry
 * whose key equals selectgender, and the dialog's finish button submits it. onDestroyView undoes
 * the bus registration made in init.
 */
package com.alnenia.swingers.dating.threefun.business.home.childfragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.alibaba.fastjson.JSON
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.quavimex.android.bean.profile.UserBean
import com.quavimex.android.dialog.CustomActionSheetDialog
import com.quavimex.android.extension.setImageUriAndDefImage
import com.quavimex.android.extension.setVisible
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.quavimex.android.widget.pickerview.listener.CustomListener
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.BrowserActivity
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.busevent.ReSearchEvent
import com.alnenia.swingers.dating.threefun.busevent.UpdateMineUIEvent
import com.alnenia.swingers.dating.threefun.business.match.FilterFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.AboutmeFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.ManagePhotosFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.VerificationFragment
import com.alnenia.swingers.dating.threefun.business.setting.SettingsFragment
import com.alnenia.swingers.dating.threefun.business.setting.account.UpdateProfileInfoFragment
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getAge
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDate
import com.alnenia.swingers.dating.threefun.extension.getDimensionPixelSize
import com.alnenia.swingers.dating.threefun.extension.getGenderDefResId
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.extension.isCouple
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

import kotlinx.android.synthetic.main.fragment_mine.*

import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragment

/**
 * 我的
 */
class MineFragment : KFragment() {

    /**
     * Key/label entries loaded lazily from the gender.mustache data, so the first updateUI call or
     * adapter use loads them. Keys are compared as strings in updateUI and parsed to Int in the
     * adapter.
     */
    val genders by lazy {
        MustacheUtils.getInstance().getDataList(_mActivity, "gender.mustache")
    }
    /**
     * Gender key currently ticked in the picker. It starts at 0 and only item clicks change it,
     * and the finish button sends it as the new gender.
     */
    var selectgender = 0

    /**
     * updateUI indexes this array with photo_verified_status, so every status value must be a
     * valid index into R.array.VerifyStatus.
     */
    private val verifyStatus: Array<String> by lazy {
        resources.getStringArray(R.array.VerifyStatus)
    }

    internal val genderAdapter: CommonAdapter<Map.Entry<String, String>> by lazy {
        object : CommonAdapter<Map.Entry<String, String>>(_mActivity, R.layout.item_select, genders) {

            /**
             * Shows the label and makes the tick visible only on the row whose key equals
             * selectgender. For example, with key "2" and selectgender 2 the tick is shown. A null
             * entry or a non-numeric key throws here.
             */
            override fun convert(holder: ViewHolder?, t: Map.Entry<String, String>?, position: Int) {
                holder?.setText(R.id.tv_value, t?.value)
                holder?.setVisible(R.id.img_select, selectgender == t!!.key.toInt())
            }
        }.apply {
            onItemClickListener = object : SimpleOnItemClickListener() {
                override fun onItemClick(baseHolder: RecyclerView.ViewHolder?, position: Int) {
                    // Re-tapping the selected row does nothing. Otherwise a full refresh is
                    // needed, because both the new row and the previously ticked row must be
                    // redrawn.
                    val key = datas[position].key.toInt()
                    if (key != selectgender) {
                        selectgender = key
                        this@apply.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Built once and reused. The finish handler inside refers back to this property, which is safe
     * because it only runs after the lazy value exists.
     */
    internal val genderPickerDialog: CustomActionSheetDialog by lazy {
        bulidGenderPickerDialog()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    override fun init(savedInstanceState: Bundle?) {

        // Required for the @Subscribe method updateUI to receive events; onDestroyView must
        // unregister it.
        RxBus.get().register(this@MineFragment)

        btnPreferences.setOnClickListener {
            start(FilterFragment())
        }
        btnVip.setOnClickListener {
            // Only non-VIP users are sent to the VIP screen; updateUI also hides this button for
            // VIPs.
            if (!userDataManager.isVip()) {
                start(VipFragment.newInstance(0))
            }
        }
        tv_verification.setOnClickListener {
            val userData = userDataManager.getUserData()
            // Any status other than the verified constant opens the verification screen.
            if (userData.photo_verified_status != AppConstant.verifyStatusVerified) {
                //未认证 才需要跳转
                start(VerificationFragment())
            }
        }
        // These two handlers start the photo screen on the parent directly, which has the same
        // effect as the overridden start below.
        sdv_avatar.setOnClickListener {
            (parentFragment as SupportFragment).start(ManagePhotosFragment())
        }
        btn_manage_photos.setOnClickListener {
            (parentFragment as SupportFragment).start(ManagePhotosFragment())
        }
        btn_view_profile.setOnClickListener {
            start(UserProfileFragment.newInstance(userDataManager.getUserData().usr_id))
        }


        // 已修改过性别的账号不再显示修改入口
        val updateGenderList = AppConstant.SPNAME_CACHE.getSharedPreference()?.getString(AppConstant.SPKEY_UPDATE_GENDER_LIST, "").let { JSON.parseArray(it, String::class.java) }
        // Example: if the stored JSON is ["42"] and usr_id is "42", the flag is false and the
        // entry is hidden. An empty or unparsable-to-null list means the gender can still be
        // changed.
        var isCanModifyGender = CollectionUtil.isNullOrEmpty(updateGenderList) || !updateGenderList.contains(userDataManager.getUserData().usr_id) //是否可以修改性别
        btn_my_gender.setVisible(isCanModifyGender)
        gender_divider.setVisible(isCanModifyGender)

        btn_my_gender.setOnClickListener {
            start(UpdateProfileInfoFragment())
        }
        btn_about_me.setOnClickListener {
            start(AboutmeFragment())
        }
        btn_settings.setOnClickListener {
            start(SettingsFragment())
        }
        btn_invite_friends.setOnClickListener {
            shareContent()
        }
        btn_faq.setOnClickListener {
            BrowserActivity.intentTo(_mActivity, AppConstant.faqHtml)
        }

        // First fill of the views; updateUI ignores its event argument, so null is fine.
        updateUI(null)
    }

    /**
     * The dialog closes on an outside touch. customLayout wires the finish button and the list of
     * genders inside the inflated layout.
     */
    private fun bulidGenderPickerDialog() =
            CustomActionSheetDialog(_mActivity)
                    .setCancelableOnTouchMenuOutside(true)
                    .inflateContentView(
                            R.layout.layout_lookingfor_dialog,
                            object : CustomListener {
                                override fun customLayout(customView: View) {
                                    val recycler: RecyclerView = customView.findViewById(R.id.recycler)
                                    customView.findViewById<View>(R.id.tv_finish).setOnClickListener {
                                        // The dialog closes before the profile update is sent with
                                        // selectgender. loadingDialogHandle refreshes the views.
                                        // On success a new search is triggered, the user id is
                                        // stored, and the gender entry is hidden so the change
                                        // can't be repeated.
                                        genderPickerDialog.dismissMenu()
                                        (_mActivity as MainActivity).modifyUserProfile(
                                                genderVaule = selectgender,
                                                loadingDialogHandle = {
                                                    updateUI(null)
                                                }, successHandle = {
                                            RxBus.get().post(ReSearchEvent())//刷新一波搜索
                                            //记录一下这个账号修改过了
                                            val preferences = AppConstant.SPNAME_CACHE.getSharedPreference()
                                            var updateGenderList: MutableList<String>? = preferences.getString(AppConstant.SPKEY_UPDATE_GENDER_LIST, "").let { JSON.parseArray(it, String::class.java) }
                                            if (updateGenderList == null) {
                                                // No stored list yet, so a fresh one is started
                                                // before this user's id is appended and written back
                                                // as JSON.
                                                updateGenderList = ArrayList()
                                            }
                                            updateGenderList.add(userDataManager.getUserData().usr_id)
                                            preferences.edit { putString(AppConstant.SPKEY_UPDATE_GENDER_LIST, JSON.toJSONString(updateGenderList)) }
                                            //更新完毕后 隐藏选项
                                            btn_my_gender.setVisible(false)
                                            gender_divider.setVisible(false)
                                        }
                                        )
                                    }
                                    // The list shares genderAdapter, so the tick state survives
                                    // between openings of the dialog.
                                    recycler.layoutManager = LinearLayoutManager(_mActivity)
                                    recycler.addItemDecoration(
                                            HorizontalDividerItemDecoration.Builder(_mActivity)
                                                    .color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb))
                                                    .size(_mActivity.getDimensionPixelSize(R.dimen.divider_height))
                                                    .build()
                                    )
                                    recycler.adapter = genderAdapter
                                }
                            }
                    ).apply {
                        // Uses MainActivity's dismiss listener when the host is a MainActivity;
                        // the safe cast passes null otherwise.
                        setOnDismissListener((_mActivity as? MainActivity)?.dialogOnDismissListener)
                    }

    /**
     * Sends a fixed plain-text invitation through the system chooser, titled with the
     * invite_friends string.
     */
    private fun shareContent() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, "Try out this totally fun App. https://www.sample-app.example/invitation")
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, getString(R.string.invite_friends)))
    }

    /**
     * Builds "name,  age", then appends "  &  partner,  age" for couples whose partner name and
     * birthday are both set. For example: "Ann,  A  &  Bob,  B", where A and B are what getAge
     * returns for each birthday.
     */
    fun bulidTitle(bean: UserBean): CharSequence {

        val title = StringBuffer()
        title.append(bean.username)
        // Birthdays must match the yyyy-MM-dd pattern; an empty birthday leaves the age out.
        if (bean.birthday.isNullOrEmpty().not()) {
            title.append(",  ").append(bean.birthday.getDate("yyyy-MM-dd").getAge())
        }
        if (_mActivity.isCouple(bean.gender) && !bean.partner_username.isNullOrEmpty() && !bean.partner_birthday.isNullOrEmpty()) {
            title.append("  &  ").append(bean.partner_username).append(",  ").append(bean.partner_birthday.getDate("yyyy-MM-dd").getAge())
        }
        return title
    }

    @Subscribe
    fun updateUI(event: UpdateMineUIEvent?) {
        // The synthetic view is null when no view exists, so bus events arriving then are ignored.
        if (sdv_avatar != null) {
            userDataManager.getUserData().let {
                var iconUrl = ""
                // The avatar uses the first public photo's icon. With no photos the empty URL
                // falls back to the default image for the user's gender.
                if (!CollectionUtil.isNullOrEmpty(it.public_photos)) {
                    iconUrl = it.public_photos[0].icon
                }
                btnVip.setVisible(!userDataManager.isVip())
                //头像
                tv_nickname.text = bulidTitle(it)
                sdv_avatar.setImageUriAndDefImage(iconUrl, it.gender.getGenderDefResId())
                //性别
                tv_gender.text = genders.find { entry ->
                    entry.key == it.gender.toString()
                }?.value
                //头像认证
                tv_verification.text = verifyStatus[it.photo_verified_status]
            }
        }
    }

    /**
     * Every start call from this child fragment is routed to the parent, which must be a
     * SupportFragment or the cast throws.
     */
    override fun start(toFragment: ISupportFragment?) {
        (parentFragment as SupportFragment).start(toFragment)
    }

    override fun onDestroyView() {
        // Unregisters before the view is torn down, so updateUI no longer receives events.
        RxBus.get().unregister(this)
        super.onDestroyView()
    }


}
