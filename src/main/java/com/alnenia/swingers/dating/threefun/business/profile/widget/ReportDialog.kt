/*
 * Shows a modal list of report reasons for one user and sends the chosen reason through the
 * hosting MainActivity. The constructor inflates the layout and builds an adapter bound to datas,
 * so setProfileUserId must be called afterwards to fill in the name, the user id and the reasons
 * before the dialog is shown. Tapping a reason dismisses the dialog and calls reportUser with the
 * stored userId and that reason. A toast follows only on a successful response.
 */
package com.alnenia.swingers.dating.threefun.business.profile.widget

import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.quavimex.android.extension.setVisible
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.quavimex.android.widget.recycler.FullyLinearLayoutManager
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener

import retrofit2.Call

class ReportDialog(val activity: MainActivity) : Dialog(activity) {

    private var nameTextView: TextView? = null
    private var recycler: RecyclerView? = null
    private var cancel: TextView? = null
    internal var userId: String = ""

    /**
     * The adapter built in initView reads from this list, so it is cleared and refilled in place
     * rather than replaced, and the adapter keeps seeing the same instance.
     */
    internal var datas: ArrayList<String> = arrayListOf()

    init {
        setContentView(R.layout.dialog_report)
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false)
        initView()
    }

    fun setProfileUserId(userId: String, name: String, list: List<String>) {
        this.userId = userId
        nameTextView!!.text = "We won't tell " + name
        datas.clear()
        datas.addAll(list)
        // The adapter is set during construction, so it exists here. A full refresh also redraws
        // the dividers, because which row counts as last depends on the new list size.
        recycler!!.adapter!!.notifyDataSetChanged()
    }

    private fun initView() {
        nameTextView = findViewById(R.id.name)
        recycler = findViewById(R.id.recycler_view)
        cancel = findViewById(R.id.btnCancel)

        cancel!!.setOnClickListener { v -> dismiss() }
        recycler!!.layoutManager = FullyLinearLayoutManager(activity)
        val commonAdapter = object : CommonAdapter<String>(activity, R.layout.item_report, datas) {
            override fun convert(holder: ViewHolder, t: String, position: Int) {
                holder.setText(R.id.tvValue, t)
                // No divider under the last reason
                holder.getView<View>(R.id.divider).setVisible(position != (datas.size - 1))
            }
        }
        commonAdapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(holder: RecyclerView.ViewHolder?, position: Int) {
                // The dialog closes before the request starts, so the result appears only as the
                // activity's toast.
                dismiss()

                // The report type is the 1-based position of the chosen reason
                activity.reportUser(userId, datas[position], (position + 1).toString(), object : CustomCallBack() {
                    override fun onSuccess(call: Call<String>, respone: String) {
                        activity.toast(R.string.reported_success_will_process_it_within_24hours)
                    }

                    override fun onError(code: Int, errorMessage: String) {

                    }
                })
            }
        })
        recycler!!.adapter = commonAdapter

    }
}
