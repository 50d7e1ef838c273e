/*
 * Lets the user pick a match distance from a list loaded from a template, with a check mark beside
 * the current choice. init reads the stored key from the match-filter preferences, resolves it to
 * an entry and builds the list. Taps only change the in-memory selection and redraw the list. When
 * the view is destroyed, a changed key is written back to preferences and an event carrying the
 * chosen label is posted on RxBus.
 */
package com.alnenia.swingers.dating.threefun.business.match

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.hwangjr.rxbus.RxBus
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.busevent.UpdateFilterUIEvent
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDimensionPixelSize
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import kotlinx.android.synthetic.main.fragment_distance.*

class DistanceFragment : KFragment() {

    // Loaded lazily from the template on first access; list positions match adapter positions,
    // which the click handler relies on.
    private val locationDistances by lazy {
        MustacheUtils.getInstance().getDataList(activity, "locationDistance.mustache")
    }
    // The entry currently checked; it is set in init before the adapter draws, so later reads find
    // it initialised.
    private lateinit var selectEntry: Map.Entry<String, String>
    // Key stored when the screen opened, compared in onDestroyView to decide whether anything
    // changed.
    private var lastSelectKey: String? = null

    override fun getLayoutId() = R.layout.fragment_distance

    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.distance)
        // Read with an empty default, unlike the next line, so with nothing stored this stays ""
        // and leaving the screen saves and posts the default entry even without a tap.
        lastSelectKey = AppConstant.MATCHFILTERCONDITION.getSharedPreference().getString(AppConstant.SPKEY_MATCH_DISTANCE, "")
        val defaultDistance = AppConstant.MATCHFILTERCONDITION.getSharedPreference().getString(AppConstant.SPKEY_MATCH_DISTANCE, AppConstant.DEFAULT_MATCH_DISTANCE)
        // Fall back to the third entry when the stored key matches none
        selectEntry = locationDistances.find { it.key == defaultDistance } ?: locationDistances[2]

        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.addItemDecoration(HorizontalDividerItemDecoration.Builder(activity)
                .color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb))
                .size(_mActivity.getDimensionPixelSize(R.dimen.divider_height)).build())

        val adapter = object : CommonAdapter<Map.Entry<String, String>>(activity, R.layout.item_select, locationDistances) {
            override fun convert(viewHolder: ViewHolder?, entry: Map.Entry<String, String>?, position: Int) {
                viewHolder?.setText(R.id.tv_value, entry?.value)
                // The check mark shows only on the row whose entry equals selectEntry.
                viewHolder?.setVisible(R.id.img_select, selectEntry == entry)
            }
        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(viewHolder: RecyclerView.ViewHolder?, position: Int) {
                val entry = locationDistances[position]
                // Compares display values, not keys; tapping the already selected row does
                // nothing, otherwise the whole list redraws to move the check mark.
                if (entry.value != selectEntry.value) {
                    selectEntry = entry
                    adapter.notifyDataSetChanged()
                }
            }
        })
        recycler.adapter = adapter
    }

    override fun onDestroyView() {
        // Persist and broadcast only when the selection changed
        if (selectEntry.key != lastSelectKey) {
            AppConstant.MATCHFILTERCONDITION.getSharedPreference().edit {
                putString(AppConstant.SPKEY_MATCH_DISTANCE, selectEntry.key)
            }
            // The event carries 1 and the display value rather than the stored key.
            RxBus.get().post("MatchFilterUpdateUi", UpdateFilterUIEvent(1, selectEntry.value))
        }
        // Saving and posting happen before the superclass tears down the view.
        super.onDestroyView()
    }

}
