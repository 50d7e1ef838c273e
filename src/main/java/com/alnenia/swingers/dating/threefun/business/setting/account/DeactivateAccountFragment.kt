/*
 * Screen that asks why the user is leaving before it deactivates or deletes the account, with a
 * boolean argument choosing the mode. The user either taps one of ten preset reasons or types a
 * reason. The action button is enabled by a preset pick or by typed text that passes checkRseason.
 * On click, deactivateAccount reads the hide_from_all setting to choose a confirmation dialog,
 * whose Continue action hands the reason and type to the host MainActivity. Build it with
 * newInstace so the mode flag is in the arguments that onCreate reads before init runs.
 */
package com.alnenia.swingers.dating.threefun.business.setting.account

import android.os.Bundle
import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.hwangjr.rxbus.RxBus
import com.quavimex.android.widget.adapter.CommonAdapter
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.qmuiteam.qmui.widget.dialog.KQMUIDialog
import com.qmuiteam.qmui.widget.dialog.KQMUIDialogAction
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.SimpleOnItemClickListener
import com.alnenia.swingers.dating.threefun.busevent.HideProfileChangeEvent
import com.alnenia.swingers.dating.threefun.extension.checkRseason
import kotlinx.android.synthetic.main.fragment_deactivate_account.*

class DeactivateAccountFragment : KFragment() {
    // True selects delete mode and false deactivate mode; it is read once in onCreate.
    private var delete = false
    // Preset reason currently picked, matched against list entries by map equality; null means the
    // typed reason is used instead.
    var selectreason: Map<String, Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, or without the key, the screen falls back to deactivate mode.
        delete = arguments?.getBoolean(KEY, false) ?: false
    }

    override fun init(savedInstanceState: Bundle?) {
        if (delete) {
            initTopbar(R.string.delete_account)
            tips.text = "Before deleting, please tell us why you're leaving"
            btn_deactivate.setText(R.string.delete)
        } else {
            initTopbar(R.string.deactivate_account)
        }
        // Each entry has a "value" that is shown and sent as the reason, and an integer "key" sent
        // as its type; keys run 1 to 10, so 0 is free for a typed reason.
        val datas = arrayListOf<Map<String, Any>>(
                mapOf("value" to "I met someone on 3Fun", "key" to 1),
                mapOf("value" to "I met someone somewhere else", "key" to 2),
                mapOf("value" to "Not enouch people", "key" to 3),
                mapOf("value" to "I'm not gettting any matches", "key" to 4),
                mapOf("value" to "Too many messages", "key" to 5),
                mapOf("value" to "Harassing messages", "key" to 6),
                mapOf("value" to "App crashes too often", "key" to 7),
                mapOf("value" to "Personal Privacy", "key" to 8),
                mapOf("value" to "Matches are too far away", "key" to 9),
                mapOf("value" to "Too difficult to use", "key" to 10)
        )
        val adapter = object : CommonAdapter<Map<String, Any>>(_mActivity, R.layout.item_deactivate_reason, datas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any>, position: Int) {
                holder?.setText(R.id.tv_title, t["value"].toString())
                // The check mark shows only on the entry equal to selectreason, so at most one row
                // is marked.
                holder?.setVisible(R.id.img_select, selectreason == t)
            }
        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(holder: RecyclerView.ViewHolder?, position: Int) {
                val reason = datas[position]
                // Tapping the already selected reason changes nothing, so a preset cannot be
                // deselected by tapping it again.
                if (reason != selectreason) {
                    selectreason = reason
                    adapter.notifyDataSetChanged()
                    btn_deactivate.isEnabled = true
                }
                // Taking focus away from et_other means a later tap on the text field gains focus
                // again, so its focus listener runs and clears the preset.
                recycler.requestFocus()
            }
        })
        et_other.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Focusing the text field drops any preset, so the typed reason is what gets sent.
                selectreason = null
                adapter.notifyDataSetChanged()
                val typedReason = et_other.text.toString().trim()
                btn_deactivate.isEnabled = typedReason.checkRseason()
            }
        }
        et_other.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each edit resets the button from checkRseason on the raw text; a null sequence
            // disables it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btn_deactivate?.let {
                    it.isEnabled = s?.let {
                        s.toString().checkRseason()
                    } ?: false
                }

            }

        })
        recycler.adapter = adapter
        // Starts disabled until a preset is picked or acceptable text is typed.
        btn_deactivate.isEnabled = false
        btn_deactivate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val typedReason = et_other.text.toString().trim()
                // A picked preset takes priority over typed text; for example, key 3 becomes "3"
                // and then the type 3.
                if (selectreason != null) {
                    selectreason?.let {
                        deactivateAccount(it["value"].toString(), it["key"].toString().toInt())
                    }
                } else {
                    // A typed-in reason is sent with type 0
                    if (typedReason.isNotEmpty()) {
                        // Text that is empty after trimming sends nothing.
                        deactivateAccount(typedReason, 0)
                    }
                }
            }

        })
    }

    // When hide_from_all is 1 the profile is already hidden, so the dialog without the hide or
    // pause option is used.
    private fun deactivateAccount(reason: String, type: Int) {
        val settings = userDataManager.getUserData().settings
        if (settings.hide_from_all == 1) {
            showDeactivateDialog(reason, type)
        } else {
            showHideDeactivateDialog(reason, type)
        }
    }

    // Offers Cancel, Continue (MainActivity.delete or disable with the reason and type) and a
    // third action that calls changeSetting("1"), posts HideProfileChangeEvent for subscribers and
    // closes this fragment instead of removing the account. The casts require the host activity to
    // be MainActivity.
    @UiThread
    private fun showHideDeactivateDialog(reason: String, type: Int) {
        val dialog = KQMUIDialog.KMessageDialogBuilder(_mActivity)
                .setTitle(if (delete) R.string.delete_account_title else R.string.deactivate_account_title)
                .setMessage(if (delete) R.string.Delete_account_description else R.string.deactivate_account_description)
                .addAction("Cancel", null)
                .addAction("Continue", KQMUIDialogAction.ActionListener { dialog, i ->
                    run {
                        if (delete) {
                            (_mActivity as MainActivity).delete(reason, type)
                        } else {
                            (_mActivity as MainActivity).disable(reason, type)
                        }
                    }
                })
                .addAction(if (delete) R.string.pause_account else R.string.hide_profile, KQMUIDialogAction.ActionListener { dialog, i ->
                    run {
                        (_mActivity as MainActivity).changeSetting("1")
                        RxBus.get().post(HideProfileChangeEvent())
                        finish()
                    }
                }).show()
        // The host's dismiss listener is attached after show() returns.
        dialog.setOnDismissListener((_mActivity as MainActivity).dialogOnDismissListener)
    }

    // Same as showHideDeactivateDialog but with only Cancel and Continue, and with the texts for
    // an already hidden profile.
    @UiThread
    private fun showDeactivateDialog(reason: String, type: Int) {
        val dialog = KQMUIDialog.KMessageDialogBuilder(_mActivity)
                .setTitle(if (delete) R.string.delete_account_title_with_hidden_profile else R.string.deactivate_account_title_with_hidden_profile)
                .setMessage(if (delete) R.string.delete_account_description_with_hidden_profile else R.string.deactivate_account_description_with_hidden_profile)
                .addAction("Cancel", null)
                .addAction("Continue", KQMUIDialogAction.ActionListener { dialog, i ->
                    run {
                        if (delete) {
                            (_mActivity as MainActivity).delete(reason, type)
                        } else {
                            (_mActivity as MainActivity).disable(reason, type)
                        }
                    }
                }).show()
        dialog.setOnDismissListener((_mActivity as MainActivity).dialogOnDismissListener)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_deactivate_account
    }

    companion object {
        const val KEY = "delete_account"
        /**
         * Stores the mode under KEY, which onCreate reads back.
         */
        fun newInstace(delete: Boolean): DeactivateAccountFragment {
            val fragment = DeactivateAccountFragment()
            val bundle = Bundle()
            bundle.putBoolean(KEY, delete)
            fragment.arguments = bundle
            return fragment
        }
    }
}
