/*
 * Walks a user through the profile pages still missing from their stored data, one page at a time,
 * and sends everything in one update call at the end. init reads userDataManager.userData, decides
 * which fragments are needed, and gives that list to a ViewPager whose swiping is turned off.
 * Pages therefore change only through the Next button, the top bar back arrow or the system back
 * key. The public cache_ fields hold what the pages collect between steps. updateUserProfile sends
 * them and, on success, copies them back into the stored user data, sets RESULT_OK and finishes;
 * if no page is needed the activity finishes at once.
 */
package com.alnenia.swingers.dating.threefun.activitys

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.base.KActivity
import com.alnenia.swingers.dating.threefun.business.profile.adapter.FragmentViewPagerAdapter
import com.alnenia.swingers.dating.threefun.business.profile.fragment.CompleteProfileAboutMeFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.CompleteProfileGenderFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.CompleteProfileLookingFragment
import com.alnenia.swingers.dating.threefun.business.profile.fragment.CompleteProfileUserInfoFragment
import com.alnenia.swingers.dating.threefun.extension.checkAboutme
import com.alnenia.swingers.dating.threefun.extension.checkBirthday
import com.alnenia.swingers.dating.threefun.extension.isCouple
import android.support.v4.view.ViewPager
import kotlinx.android.synthetic.main.activity_complete_profile.*
import retrofit2.Call

/**
 * 提示完善资料页面
 */
class CompleteProfileActivity : KActivity() {

    companion object {

        /**
         * Request code used only when the caller is an Activity; that caller can match it in
         * onActivityResult and look for RESULT_OK to learn the profile was completed.
         */
        const val COMPLETE_PROFILE_REQUEST_CODE = 10

        /**
         * A null context does nothing. A non-Activity context cannot receive a result, so it gets
         * FLAG_ACTIVITY_NEW_TASK and a plain startActivity, while an Activity starts this screen
         * for a result.
         */
        fun intentTo(context: Context?) {
            context?.let {
                val intent = Intent(it, CompleteProfileActivity::class.java)
                if (it !is Activity) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                }
                if (it !is Activity) {
                    it.startActivity(intent)
                } else {
                    it.startActivityForResult(intent, COMPLETE_PROFILE_REQUEST_CODE)
                }
            }
        }
    }

    private var backBtn: View? = null

    /**
     * Pages to show, in order; built once in init and shared with the adapter and the Next
     * handler, which indexes it by viewpager.currentItem.
     */
    private var fragmengs: MutableList<Fragment> = ArrayList()

    // 临时缓存
    var cache_firstname = ""
    /**
     * Zero and empty string mean unset: updateUserProfile copies only non-zero ints and non-empty
     * strings into the stored user data. The fields are public so other code can fill them between
     * steps.
     */
    var cache_gender = 0
    var cache_birthday = ""
    var cache_p_firstname = ""
    var cache_p_birthday = ""
    var cache_matchgender = 0
    var cache_aboutme = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_complete_profile
    }

    private fun initTopbar() {
        val topbar = findViewById<QMUITopBar>(R.id.topbar)
        topbar?.let {
            // The back arrow only moves the pager back a page; it never closes the activity.
            backBtn = it.addLeftImageButton(R.mipmap.arrow_left_white, R.id.topbar_leftimage)
            backBtn!!.setOnClickListener {
                val index = viewpager.currentItem - 1
                if (index >= 0) {
                    viewpager.currentItem = index
                }
            }
            val centerView = it.setTitle(R.string.complete_profile_title)
            centerView.typeface = Typeface.DEFAULT_BOLD
        }
    }

    override fun init(savedInstanceState: Bundle?) {

        // Without swiping, a page cannot be skipped past the checks done by the Next button.
        viewpager.setNoScroll(true)
        initTopbar()

        // 用于标记评价资料是否全部填写完成
        var isUserInfoFilled: Boolean

        val userData = userDataManager.userData

        var matchGenderFilled: Boolean
        var genderFilled: Boolean
        var aboutmeEmpty: Boolean

        val isCoupleOrCouples = isCouple(userData.gender)

        // 情侣模式下partner_username没值时，需要补充伴侣信息
        val needPartnerInfo = isCoupleOrCouples && userData.partner_username.isNullOrEmpty()

        // 用户名为空、生日不合法或需要补充伴侣信息时，显示用户完善资料页面
        isUserInfoFilled =
                !userData.username.isNullOrEmpty() && userData.birthday.checkBirthday() && !needPartnerInfo
        // 无需补充伴侣信息时沿用用户当前的gender，未设置则默认为1
        if(!needPartnerInfo) {
            cache_gender = userData.gender
            // Example: a stored gender of 0 is sent as 1, while a stored 2 stays 2.
            if(cache_gender == 0)
                cache_gender = 1
        }

        // 是否填写了匹配条件
        matchGenderFilled = userData.match_gender != 0

        // 是否填写性别
        genderFilled = userData.gender != 0

        // 是否未填写自我介绍
        aboutmeEmpty = userData.about_me.isNullOrEmpty()

        // With no match gender, all four pages are shown regardless of the other checks. Otherwise
        // the looking page is never added, and only a missing gender, invalid user info or empty
        // about-me text adds a page. For example, match gender and gender set, a valid name and
        // birthday and empty about-me text give one about-me page.
        if(!matchGenderFilled) {
            fragmengs.add(CompleteProfileGenderFragment())
            fragmengs.add(CompleteProfileUserInfoFragment())
            fragmengs.add(CompleteProfileLookingFragment())
            fragmengs.add(CompleteProfileAboutMeFragment())
        } else {
            if(!genderFilled) {
                fragmengs.add(CompleteProfileGenderFragment())
            }
            if(!isUserInfoFilled) {
                fragmengs.add(CompleteProfileUserInfoFragment())
            }
            // aboutmeEmpty is true when the about-me text is still empty, so true adds the page.
            if(aboutmeEmpty) {
                fragmengs.add(CompleteProfileAboutMeFragment())
            }
        }

        // Nothing to complete: finishing without setResult leaves the default RESULT_CANCELED for
        // a caller that started this for a result.
        if (fragmengs.size <= 0) {
            finish()
            return
        }

        // Page 0 hides the back arrow, since there is no earlier page.
        updateCurPositionTitle(0)

        // Keeps every page alive, so input typed on earlier pages survives moving back and forth.
        viewpager.offscreenPageLimit = fragmengs.size
        viewpager.adapter = FragmentViewPagerAdapter(
            supportFragmentManager,
            fragmengs
        )

        viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateCurPositionTitle(position)
            }
        })

        // 点击下一步
        findViewById<QMUIRoundButton>(R.id.submit).setOnClickListener {
            // Checks depend on the page type. The user-info page can veto moving on, and the
            // looking page only stores the match gender. The about-me page stores the text and
            // blocks on a failed checkAboutme. The gender page has no check here.
            var f = fragmengs[viewpager.currentItem]

            // 临时缓存
            if (f is CompleteProfileUserInfoFragment) {
                if (!f.canGoOn()) {
                    return@setOnClickListener
                }
            } else if (f is CompleteProfileLookingFragment) {
                cache_matchgender = f.getMatchGender()
            } else if (f is CompleteProfileAboutMeFragment) {
                cache_aboutme = f.getAboutme()
                if (!cache_aboutme.checkAboutme()) {
                    toast(R.string.about_me_is_required)
                    return@setOnClickListener
                }
            }
            // Example: with three pages, Next on index 0 or 1 advances, and Next on index 2 calls
            // updateUserProfile.
            if (viewpager.currentItem != fragmengs.size - 1) {
                viewpager.currentItem = viewpager.currentItem + 1
            } else {
                // 最后一个界面,提交人生信息
                updateUserProfile()
            }
        }
    }

    private fun updateCurPositionTitle(position: Int) {
        // backBtn stays null when the layout has no topbar, so the arrow visibility is then left
        // alone.
        backBtn?.let {
            it.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onBackPressedSupport() {
        // Back never finishes this activity: on the first page it does nothing, otherwise it
        // returns one page.
        viewpager ?: return
        val index = viewpager.currentItem - 1
        if (index >= 0) {
            viewpager.currentItem = index
        }
    }


    private fun updateUserProfile() {
        // onFinish dismisses this dialog whatever the outcome.
        showLoadingDialog()
        RestClient.getInstance().userUpdate(
            cache_firstname,
            cache_gender,
            cache_birthday,
            cache_p_firstname,
            cache_p_birthday,
            cache_matchgender,
            cache_aboutme
        ).enqueue(object : CustomCallBack() {
            // Applies the sent values to the local user data, keeping the stored value wherever a
            // cache field is empty or zero, then calls userDataManager.update before returning
            // RESULT_OK.
            override fun onSuccess(call: Call<String>, respone: String) {
                var userData = userDataManager.userData

                if (!cache_firstname.isNullOrEmpty()) {
                    userData.username = cache_firstname
                }
                if (cache_gender != 0) {
                    userData.gender = cache_gender
                }
                if (!cache_birthday.isNullOrEmpty()) {
                    userData.birthday = cache_birthday
                }
                if (!cache_p_firstname.isNullOrEmpty()) {
                    userData.partner_username = cache_p_firstname
                }
                if (!cache_p_birthday.isNullOrEmpty()) {
                    userData.partner_birthday = cache_p_birthday
                }
                if (cache_matchgender != 0) {
                    userData.match_gender = cache_matchgender
                }
                if (!cache_aboutme.isNullOrEmpty()) {
                    userData.about_me = cache_aboutme
                }
                userDataManager.update()
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onError(code: Int, message: String) {
                // The activity stays on the last page, so pressing Next again retries the update.
                toast(message)
            }

            override fun onFinish(call: Call<String>) {
                super.onFinish(call)
                dismissLoadingDialog()
            }
        })
    }
}
