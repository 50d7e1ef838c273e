/*
 * Shows a two-row list of location choices for the match filter: row 0 is the user's home area,
 * taken from their profile, and row 1 is a custom location, taken from shared preferences. The
 * chosen row index is saved under SPKEY_MATCH_LOCATION in the MATCHFILTERCONDITION preferences.
 * Picking row 1 needs VIP and opens the map picker. The fragment registers on RxBus in init and
 * unregisters in onDestroyView, which keeps the row 1 text current while the view exists. When the
 * view is destroyed, it posts a "MatchFilterUpdateUi" event only if the selection or the row 1
 * text changed.
 */
package com.alnenia.swingers.dating.threefun.business.match

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.busevent.UpdateFilterUIEvent
import com.alnenia.swingers.dating.threefun.busevent.UpdateLocationEvent
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDimensionPixelSize
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import kotlinx.android.synthetic.main.fragment_location.*

class LocationFragment : KFragment() {


    // Holds exactly two entries, home area then custom location; it stays null until init builds
    // it.
    private var location: MutableList<String>? = null
    // Selection as it stood when the screen opened; onDestroyView compares against it to decide
    // whether to notify.
    private var lastSelectPosition: Int = 0
    private var selectPosition: Int = 0
    private var updateChange: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.fragment_location
    }

    override fun init(savedInstanceState: Bundle?) {
        RxBus.get().register(this)
        initTopbar(R.string.location)
        val userData = userDataManager.userData;
        var state = if (userData.state.isNullOrEmpty()) "" else userData.state
        var city = if (userData.city.isNullOrEmpty()) "" else userData.city
        var locationinfo = AppConstant.MATCHFILTERCONDITION.getSharedPreference().getString(AppConstant.SPKEY_MATCH_LOCATIONINFO, "")

        // City wins over state; if both are empty, the generic "near me" text is used instead.
        var homeAreaText = if (city.isNullOrEmpty()) {
            if (state.isNullOrEmpty()) {
                this.getString(R.string.located_near_me)
            } else {
                this.getString(R.string.located_near_city, state)
            }
        } else {
            this.getString(R.string.located_near_city, city)
        };

        var customLocationText = if (locationinfo.isNullOrEmpty()) {
            this.getString(R.string.choose_a_different_location)
        } else {
            this.getString(R.string.located_near_city, locationinfo)
        };
        location = mutableListOf(homeAreaText, customLocationText)
        // Falls back to the current value 0, the home row, when nothing has been saved yet.
        selectPosition = AppConstant.MATCHFILTERCONDITION.getSharedPreference().getInt(AppConstant.SPKEY_MATCH_LOCATION, selectPosition)

        lastSelectPosition = selectPosition
        recycler.layoutManager = LinearLayoutManager(_mActivity)
        recycler.addItemDecoration(
                HorizontalDividerItemDecoration.Builder(_mActivity).color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb))
                        .size(_mActivity.getDimensionPixelSize(R.dimen.divider_height)).build()
        )
        val adapter = object : CommonAdapter<String>(_mActivity, R.layout.item_select, location) {
            override fun convert(holder: ViewHolder?, t: String, position: Int) {
                holder?.setText(R.id.tv_value, t)
                // The check mark shows only on the row whose index equals selectPosition.
                holder?.setVisible(R.id.img_select, selectPosition == position)
            }
        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(vh: RecyclerView.ViewHolder?, position: Int) {
                // Choosing a different location on the map is for VIP users only
                if (1 == position) {
                    if (userDataManager.isVip) {
                        // For VIP users execution continues past this branch, so row 1 is also
                        // selected and saved at once.
                        start(ChooseMapLocationFragment())
                    } else {
                        // Non-VIP users return here, before the selection or the saved preference
                        // can change.
                        start(VipFragment.newInstance(4))
                        return;
                    }
                }
                val holder = vh as ViewHolder
                // Clicking the row that is already selected does nothing. Otherwise the old row is
                // redrawn through convert, which hides its mark, and the clicked row's mark is set
                // directly.
                if (selectPosition != position) {
                    val preSelect = selectPosition
                    selectPosition = position
                    adapter.notifyItemChanged(preSelect)
                    holder.setVisible(R.id.img_select, true)
                    AppConstant.MATCHFILTERCONDITION.getSharedPreference().edit { putInt(AppConstant.SPKEY_MATCH_LOCATION, position) }
                }
            }
        })
        recycler.adapter = adapter
    }

    @Subscribe(tags = [Tag("MatchFilterLocationUpdateUi")])
    fun updateUI(updateLocationEvent: UpdateLocationEvent) {
        // The synthetic view reference is null once the view is gone, and the event is then
        // ignored.
        if (recycler != null) {
            // Once set, it stays set, so a later event with identical text keeps the change.
            updateChange = updateChange || location!![1] != updateLocationEvent.updateText;
            // Only row 1 is ever replaced; row 0 keeps its profile-derived text.
            location!![1] = updateLocationEvent.updateText
            recycler.adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        RxBus.get().unregister(this)
        // Example: opened on row 0, user picks row 1, so 0 != 1 and the row 1 text is posted.
        // Unregistering first stops updates from arriving during teardown.
        if (selectPosition != lastSelectPosition || updateChange) {
            RxBus.get().post("MatchFilterUpdateUi", UpdateFilterUIEvent(0, location!![selectPosition]))
        }
        super.onDestroyView()
    }
}
