/*
 * Shows and edits the match filter settings: age range, looking-for genders, location and
 * distance. init reads the saved filter values from a preference store and from the user data,
 * fills the four labels, and records snapshots of the age, distance and looking-for texts.
 * updateUI changes labels when events tagged MatchFilterUpdateUi arrive on RxBus. The age dialog
 * writes its choice straight to the user data. When the view is destroyed, the labels are compared
 * with the snapshots, and a ReSearchEvent is posted if any of them differ or if a location update
 * came in.
 */
package com.alnenia.swingers.dating.threefun.business.match

import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.quavimex.android.utils.MustacheUtils
import com.qmuiteam.qmui.widget.QMUITopBar
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.busevent.ReSearchEvent
import com.alnenia.swingers.dating.threefun.busevent.UpdateFilterUIEvent
import com.alnenia.swingers.dating.threefun.business.match.widget.FilterAgeDialog
import com.alnenia.swingers.dating.threefun.business.profile.fragment.LookingForFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.getAge
import com.alnenia.swingers.dating.threefun.extension.getDate
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference

class FilterFragment : KFragment() {
    /**
     * A type 0 location event sets this to true, and so does a label difference found in
     * onDestroyView. Once it is true, a ReSearchEvent is posted when the view is destroyed.
     */
    private var needReSearch = false

    /**
     * Each key is matched against the saved distance string, and its value is the label shown.
     */
    private val locationDistances: List<Map.Entry<String, String>> by lazy {
        MustacheUtils.getInstance().getDataList(_mActivity, "locationDistance.mustache")
    }

    /**
     * Each key is parsed as an int and tested as a bit against match_gender. A key that isn't
     * numeric makes toInt throw.
     */
    private val genders: List<Map.Entry<String, String>> by lazy {
        MustacheUtils.getInstance().getDataList(_mActivity, "gender.mustache")
    }

    /**
     * The dialog is built on first use. A selection updates the age label, stores the minimum and
     * maximum on the user data and saves them with update.
     */
    private val ageDialog: FilterAgeDialog by lazy {
        FilterAgeDialog(_mActivity).also {
            it.setOnAgeSelectListener(object : FilterAgeDialog.OnAgeSelectListener {
                override fun onAgeSelect(start: Int, end: Int) {
                    requireView().findViewById<TextView>(R.id.tv_age)?.text = "$start - $end"
                    userDataManager.userData.apply {
                        match_min_age = start
                        match_max_age = end
                    }
                    userDataManager.update()
                }
            })
        }
    }


    override fun getLayoutId(): Int = R.layout.fragment_filter

    override fun init(savedInstanceState: Bundle?) {
        // The registration is undone in onDestroyView, so updateUI only gets events while this
        // view exists.
        RxBus.get().register(this)

        requireView().findViewById<QMUITopBar>(R.id.topbar).setTitle(R.string.preferences).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<QMUITopBar>(R.id.topbar).addRightImageButton(R.mipmap.button_select_n, R.id.topbar_rightimage).setOnClickListener { finish() }
        initEvents()

        // This collects the looking-for text. It stays empty if the preference store is null,
        // which leaves the label blank.
        val labels = StringBuffer()

        // If this returns null, the whole block is skipped. The age, location and distance labels
        // then keep their layout text, and last_age and last_distance stay empty.
        AppConstant.MATCHFILTERCONDITION.getSharedPreference()?.apply {
            val location =
                getInt(AppConstant.SPKEY_MATCH_LOCATION, AppConstant.DEFAULT_MATCH_LOCATION)
            val distance = getString(
                AppConstant.SPKEY_MATCH_DISTANCE,
                AppConstant.DEFAULT_MATCH_DISTANCE
            )

            var state = ""
            var city = ""

            userDataManager.userData.apply {
                if (!this.state.isNullOrEmpty()) {
                    state = this.state!!
                }
                if (!this.city.isNullOrEmpty()) {
                    city = this.city!!
                }

                // Without a birthday the label shows a fixed 18 - 30 and no range is stored.
                if (this.birthday.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tv_age).run {
                        text = "18 - 30"
                    }
                } else {
                    // No age range saved yet: default to 12 years around the user's own age
                    if (this.match_max_age == 0 || this.match_min_age == 0) {
                        // For example, a user aged 30 gets 18 - 42, and this range is saved.
                        val currentAge = birthday!!.getDate("yyyy-MM-dd").getAge()
                        this.match_max_age = currentAge + 12
                        this.match_min_age = currentAge - 12
                        userDataManager.update()
                    }
                    requireView().findViewById<TextView>(R.id.tv_age).run {
                        text = "${this@apply.match_min_age} - ${this@apply.match_max_age}"
                    }
                }

                // This snapshot is compared with the label in onDestroyView to detect an age
                // change.
                last_age = requireView().findViewById<TextView>(R.id.tv_age).text.toString()

                // match_gender is a bit mask of the gender keys
                val matchGender = this.match_gender
                genders.forEach {
                    // For example, match_gender 5 with keys 1, 2 and 4 selects the entries for 1
                    // and 4, joined with ", ".
                    if ((it.key.toInt() and matchGender) != 0) {
                        if (!labels.isEmpty()) {
                            labels.append(", ")
                        }
                        labels.append(it.value)
                    }
                }

                // Inside apply this resolves to the SharedPreferences getString. The later
                // getString calls with resource ids resolve to the fragment's getString.
                val locationInfo = getString(AppConstant.SPKEY_MATCH_LOCATIONINFO, "")

                // With the default location, the label prefers the city, then the state, then the
                // near-me text. Otherwise it prefers the saved location info, then the city, then
                // the state, and falls back to an empty string.
                requireView().findViewById<TextView>(R.id.tv_location).text =
                    if (location == AppConstant.DEFAULT_MATCH_LOCATION) {
                        if (city.isNullOrEmpty()) {
                            if (state.isNullOrEmpty()) {
                                getString(R.string.located_near_me)
                            } else {
                                getString(R.string.located_near_city, state)
                            }
                        } else {
                            getString(R.string.located_near_city, city)
                        }
                    } else {
                        if (locationInfo.isNullOrEmpty()) {
                            if (city.isNullOrEmpty()) {
                                if (state.isNullOrEmpty()) {
                                    ""
                                } else {
                                    getString(R.string.located_near_city, state)
                                }

                            } else {
                                getString(R.string.located_near_city, city)
                            }

                        } else {
                            getString(R.string.located_near_city, locationInfo)
                        }
                    }
                // A distance key that isn't in the list gives an empty label.
                requireView().findViewById<TextView>(R.id.tv_distance).text =
                    locationDistances.find { it.key == distance }?.value ?: ""

                last_distance = requireView().findViewById<TextView>(R.id.tv_distance).text.toString()
            }


        }

        requireView().findViewById<TextView>(R.id.tv_looking_for).text = labels.toString()
        last_lookingfor = requireView().findViewById<TextView>(R.id.tv_looking_for).text.toString()


    }

    private fun initEvents() {
        // The looking-for, location and distance rows open their own screens, and the age row
        // opens the dialog.
        requireView().findViewById<LinearLayout>(R.id.btn_looking_for).setOnClickListener { start(
            LookingForFragment()
        ) }
        requireView().findViewById<LinearLayout>(R.id.btn_age).setOnClickListener {
            userDataManager.userData.let {
                // The dialog is seeded with the stored range before it is shown.
                ageDialog.setIndex(it.match_min_age, it.match_max_age)
                userDataManager.update()
            }
            ageDialog.showMenu()
        }
        requireView().findViewById<LinearLayout>(R.id.btn_location).setOnClickListener { start(LocationFragment()) }
        requireView().findViewById<LinearLayout>(R.id.btn_distance).setOnClickListener { start(DistanceFragment()) }
    }

    private var last_age = ""
    private var last_distance = ""
    private var last_lookingfor = ""
    /**
     * The comparison is skipped once needReSearch is already true. The event is posted before
     * unregistering and before super runs.
     */
    override fun onDestroyView() {
        if(!needReSearch) {
            if (last_age != requireView().findViewById<TextView>(R.id.tv_age).text.toString()){
                needReSearch = true
            } else if (last_distance != requireView().findViewById<TextView>(R.id.tv_distance).text.toString()){
                needReSearch = true
            } else if (last_lookingfor != requireView().findViewById<TextView>(R.id.tv_looking_for).text.toString()){
                needReSearch = true
            }
        }
        if (needReSearch) RxBus.get().post(ReSearchEvent())



        RxBus.get().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(tags = [Tag("MatchFilterUpdateUi")])
    fun updateUI(updateFilterUIEvent: UpdateFilterUIEvent) {
        // Returns early if the view has no tv_location.
        if (requireView().findViewById<TextView>(R.id.tv_location) == null)
            return

        // Type 0 forces a re-search because the location label has no snapshot. Types 1 and 2 only
        // change labels, so those changes are caught by the comparison at destroy. Any other type
        // is ignored.
        when (updateFilterUIEvent.type) {
            0 -> {
                needReSearch = true
                requireView().findViewById<TextView>(R.id.tv_location).text = updateFilterUIEvent.updateText
            }
            1 -> requireView().findViewById<TextView>(R.id.tv_distance).text = updateFilterUIEvent.updateText
            2 -> requireView().findViewById<TextView>(R.id.tv_looking_for).text = updateFilterUIEvent.updateText
        }
    }

}
