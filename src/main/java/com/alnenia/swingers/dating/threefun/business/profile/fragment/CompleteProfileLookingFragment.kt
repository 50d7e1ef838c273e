/*
 * Shows a multiple-choice list of genders the user is looking for, built from the same
 * gender.mustache key/value data, and keeps the chosen keys in selectdatas. Each tap toggles a key
 * in or out of that list and updates only the tapped row's check image, refusing to remove the
 * last remaining key. The host reads the result through getMatchGender, which combines the
 * selection into one Int.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDimensionPixelSize
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

class CompleteProfileLookingFragment : KFragment() {
    /**
     * Selected keys as strings; it starts with 1, 2 and 4 chosen, so a fresh fragment reports 7
     * from getMatchGender.
     */
    var selectdatas = mutableListOf<String>("1", "2", "4")

    override fun init(savedInstanceState: Bundle?) {
        view!!.apply {
            findViewById<RecyclerView>(R.id.recycler)!!.layoutManager = LinearLayoutManager(activity)
            findViewById<RecyclerView>(R.id.recycler)!!.addItemDecoration(HorizontalDividerItemDecoration.Builder(activity).color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb)).size(_mActivity.getDimensionPixelSize(R.dimen.divider_height)).showLastDivider().build())
            val adapter = object : CommonAdapter<MutableMap.MutableEntry<String, String>>(activity, R.layout.item_select, MustacheUtils.getInstance().getDataList(activity, "gender.mustache")) {
                override fun convert(viewHolder: ViewHolder?, entry: MutableMap.MutableEntry<String, String>?, position: Int) {
                    viewHolder?.setText(R.id.tv_value, entry?.value)
                    // Membership is checked on the string key, so a key must match the stored
                    // string exactly, e.g. "2" and not "02".
                    viewHolder?.setVisible(R.id.img_select, selectdatas.contains(entry?.key))
                }
            }
            adapter!!.setOnItemClickListener(object : SimpleOnItemClickListener() {
                override fun onItemClick(vh: RecyclerView.ViewHolder?, position: Int) {
                    // Casts to the library ViewHolder so setVisible can change the tapped row
                    // directly instead of refreshing the whole adapter.
                    var viewHolder: ViewHolder = vh as ViewHolder
                    var entry = adapter.datas[position]
                    var select = entry.key
                    if (selectdatas.contains(select)) {
                        // At least one choice must stay selected
                        if (selectdatas.size == 1) {
                            return
                        }
                        selectdatas.remove(select)
                        viewHolder?.setVisible(R.id.img_select, false)
                    } else {
                        // A key reaches this branch only when it is absent, so no duplicate is
                        // added.
                        selectdatas.add(select)
                        viewHolder?.setVisible(R.id.img_select, true)
                    }
                }
            })
            findViewById<RecyclerView>(R.id.recycler)!!.adapter = adapter
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_complete_profile_looking
    }

    // Sum of the selected gender keys
    fun getMatchGender(): Int {
        var match_gender = 0
        for (s in selectdatas) {
            match_gender += s.toInt()
        }
        return match_gender
    }

}
