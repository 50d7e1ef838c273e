/*
 * Shows a single-choice gender list for profile completion, with rows loaded as key/value pairs
 * from the gender.mustache data. The chosen key is not kept in the fragment; it is read from and
 * written to cache_gender on the hosting CompleteProfileActivity, so the host must be that
 * activity or the casts fail. Each row shows its check image when its key, parsed to Int, equals
 * the cached gender, and a tap on a different row stores the new key and redraws the list.
 */
package com.alnenia.swingers.dating.threefun.business.profile.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.quavimex.android.utils.MustacheUtils
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.CompleteProfileActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.extension.getColorCompat
import com.alnenia.swingers.dating.threefun.extension.getDimensionPixelSize
import com.alnenia.swingers.dating.threefun.extension.hideKeyboardForCurrentFocus
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

class CompleteProfileGenderFragment : KFragment() {
    override fun init(savedInstanceState: Bundle?) {
        view!!.apply {
            findViewById<TextView>(R.id.title).setText(R.string.my_gender)
            // The shared layout's second title is hidden for this step.
            findViewById<TextView>(R.id.title2)!!.visibility = View.GONE

            findViewById<RecyclerView>(R.id.recycler)!!.layoutManager = LinearLayoutManager(_mActivity)
            findViewById<RecyclerView>(R.id.recycler)!!.addItemDecoration(HorizontalDividerItemDecoration.Builder(_mActivity).color(_mActivity.getColorCompat(R.color.color_divider_bbbbbb)).size(_mActivity.getDimensionPixelSize(R.dimen.divider_height)).showLastDivider().build())
            // Each entry's key is the gender code as a string and its value is the label shown in
            // tv_value.
            val adapter = object : CommonAdapter<MutableMap.MutableEntry<String, String>>(_mActivity, R.layout.item_select, MustacheUtils.getInstance().getDataList(_mActivity, "gender.mustache")) {
                override fun convert(viewHolder: ViewHolder?, entry: MutableMap.MutableEntry<String, String>?, position: Int) {
                    viewHolder?.setText(R.id.tv_value, entry?.value)
                    // The key must parse as an Int, or toInt throws while the row is bound.
                    viewHolder?.setVisible(R.id.img_select, getGender() == entry!!.key.toInt())
                }
            }
            adapter!!.setOnItemClickListener(object : SimpleOnItemClickListener() {
                override fun onItemClick(viewHolder: RecyclerView.ViewHolder?, position: Int) {
                    var entry = adapter.datas[position]
                    var select = entry.key.toInt()
                    // Tapping the row that is already chosen does nothing; otherwise
                    // notifyDataSetChanged rebinds every row, so the old check disappears and the
                    // new one shows, e.g. moving the cache from 1 to 2.
                    if (select != getGender()) {
                        setGender(select)
                        adapter.notifyDataSetChanged()
                    }
                }
            })
            findViewById<RecyclerView>(R.id.recycler)!!.adapter = adapter
        }
    }

    private fun getGender(): Int {
        return (_mActivity as CompleteProfileActivity).cache_gender
    }

    private fun setGender(gender: Int) {
        (_mActivity as CompleteProfileActivity).cache_gender = gender
    }

    /**
     * Hides any keyboard still open for the current focus each time this fragment becomes visible.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        _mActivity.hideKeyboardForCurrentFocus()
    }


    override fun getLayoutId(): Int {
        // Reuses the looking layout, which supplies the title, title2 and recycler views that init
        // looks up.
        return R.layout.fragment_complete_profile_looking
    }


}
