/*
 * Lets the user pick which genders they are looking for, as a multi-select list whose state is
 * saved back to the profile when the view is destroyed. Options come from "gender.mustache" as
 * entries whose numeric keys are tested as bits against the stored match_gender mask to preselect
 * rows. Row taps toggle membership in selectdatas and flip the check icon directly, never letting
 * the selection become empty. In onDestroyView the selected keys are summed into a new mask and
 * their labels are joined for the filter UI event.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.hwangjr.rxbus.RxBus
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.busevent.UpdateFilterUIEvent
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDimensionPixelSize
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import kotlinx.android.synthetic.main.fragment_looking_for.*

class LookingForFragment : KFragment() {

    // Lazy, so the asset is read on first use in init, once the activity is available.
    private val genders: MutableList<Map.Entry<String, String>> by lazy {
        MustacheUtils.getInstance().getDataList(activity, "gender.mustache")
    }

    // Holds the same entry instances as genders, so contains() and remove() match the rows the
    // adapter shows.
    private var selectdatas = mutableListOf<Map.Entry<String, String>>()
    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.looking_for)

        val match_gender = userDataManager.userData.match_gender
        // Example: with match_gender 3 and keys "1", "2" and "4", the entries keyed 1 and 2 are
        // preselected and 4 is not.
        genders.forEach {
            // 有这个选项
            if (it.key.toInt() and match_gender != 0) {
                selectdatas.add(it)
            }
        }


        recycler.layoutManager = LinearLayoutManager(_mActivity)
        recycler.addItemDecoration(HorizontalDividerItemDecoration.Builder(_mActivity).color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb)).size(
            _mActivity.getDimensionPixelSize(R.dimen.divider_height)).build())

        // The adapter binds the full genders list, and only the check icon reflects selectdatas.
        val adapter = object : CommonAdapter<Map.Entry<String, String>>(_mActivity, R.layout.item_select, genders) {
            override fun convert(viewHolder: ViewHolder?, item: Map.Entry<String, String>?, position: Int) {
                viewHolder?.setText(R.id.tv_value, item?.value)
                viewHolder?.setVisible(R.id.img_select, selectdatas.contains(item))
            }
        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(viewHolder: RecyclerView.ViewHolder?, position: Int) {
                viewHolder as ViewHolder
                val item = adapter.datas[position]
                if (selectdatas.contains(item)) {
                    if (selectdatas.size == 1) {
                        // 保持至少一项被选择
                        return
                    }
                    selectdatas.remove(item)
                    // The icon is updated on the clicked holder itself, so no adapter refresh is
                    // needed.
                    viewHolder.setVisible(R.id.img_select, false)
                } else {
                    selectdatas.add(item)
                    viewHolder.setVisible(R.id.img_select, true)
                }
            }
        })
        recycler.adapter = adapter
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_looking_for
    }

    override fun onDestroyView() {
        val sb = StringBuffer()
        // Summing the keys gives the same mask as OR-ing them when each key is a distinct bit,
        // e.g. 1 + 4 = 5.
        var filter = 0
        // 重新组合选择的项
        selectdatas.forEach {
            filter += it.key.toInt()
            if (sb.isNotEmpty()) {
                sb.append(", ")
            }
            sb.append(it.value)
        }

        // Labels are joined with ", " in selection order, not list order; the profile call then
        // saves the new mask.
        RxBus.get().post("MatchFilterUpdateUi", UpdateFilterUIEvent(2, sb.toString()))
        (_mActivity as MainActivity).modifyUserProfile(match_gender = filter)
        super.onDestroyView()
    }
}
