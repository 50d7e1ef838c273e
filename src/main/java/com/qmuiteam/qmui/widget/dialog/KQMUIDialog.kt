/*
 * Builds a message dialog entirely from views made in code. KMessageDialogBuilder collects the
 * title, message, cancel-on-outside-touch flag and actions through chained setters that return the
 * builder. show() runs create, which lays out a rounded white card with the title, message and a
 * right-aligned row of action buttons, sets it as the dialog's content, sizes the window, and then
 * shows the dialog. Each action view is built with the dialog and its index, so a tap knows which
 * dialog to close and which action it was.
 */
package com.qmuiteam.qmui.widget.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.support.annotation.StringRes
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/**
 * QMUI-style dialog whose content is built in code by KMessageDialogBuilder.
 */
class KQMUIDialog(context: Context) : QMUIDialog(context) {

    /**
     * A message dialog: optional bold title, a message, and the actions in a row at the bottom
     * right, in the order they were added.
     */
    class KMessageDialogBuilder(private val context: Context) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        /**
         * Defaults to true, so a tap outside the card cancels the dialog unless this is turned
         * off.
         */
        private var canceledOnTouchOutside = true
        /**
         * Kept in call order, which sets both the left-to-right order in the row and the index
         * passed to each listener.
         */
        private val actions = mutableListOf<KQMUIDialogAction>()

        /**
         * A null title leaves the title view out of the card.
         */
        fun setTitle(title: String?): KMessageDialogBuilder = apply { this.title = title }

        fun setTitle(@StringRes resId: Int): KMessageDialogBuilder = setTitle(context.getString(resId))

        /**
         * The message can only be set from a resource. Without this call, no message view is
         * added.
         */
        fun setMessage(@StringRes resId: Int): KMessageDialogBuilder = apply { message = context.getString(resId) }

        fun setCanceledOnTouchOutside(cancel: Boolean): KMessageDialogBuilder = apply { canceledOnTouchOutside = cancel }

        fun addAction(text: String, listener: KQMUIDialogAction.ActionListener?): KMessageDialogBuilder =
            apply { actions.add(KQMUIDialogAction(text, listener)) }

        fun addAction(@StringRes resId: Int, listener: KQMUIDialogAction.ActionListener?): KMessageDialogBuilder =
            addAction(context.getString(resId), listener)

        /**
         * Private, so a dialog is only obtained through show(). Each call builds a fresh dialog
         * and fresh views.
         */
        private fun create(): KQMUIDialog {
            val dialog = KQMUIDialog(context)
            val metrics = context.resources.displayMetrics
            // For example, at density 3, px(24) = 72.5, which truncates to 72.
            fun px(dp: Int) = (dp * metrics.density + 0.5f).toInt()

            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The right padding is half the left, and the title and message each add 12dp of
                // their own right padding, so the text has 24dp margins on both sides.
                setPadding(px(24), px(20), px(12), px(4))
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = px(8).toFloat()
                }
            }
            title?.let {
                root.addView(TextView(context).apply {
                    text = it
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Color.BLACK)
                    setPadding(0, 0, px(12), px(10))
                })
            }
            message?.let {
                root.addView(TextView(context).apply {
                    text = it
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    setTextColor(0xFF666666.toInt())
                    setPadding(0, 0, px(12), 0)
                })
            }
            val actionRow = LinearLayout(context).apply {
                gravity = Gravity.END
                setPadding(0, px(8), 0, 0)
            }
            // The index follows addAction order and is the value the listener receives.
            actions.forEachIndexed { index, action -> actionRow.addView(action.buildActionView(dialog, index)) }
            root.addView(actionRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            // Must come before setContentView, because a Dialog rejects window features once its
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(root)
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            dialog.window?.apply {
                // A transparent window background lets the card's rounded corners show instead of
                // the default frame.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The width is the screen less 32dp on each side, capped at 320dp. For example, a
                // 1080px screen at density 3 gives min(1080 - 192, 960) = 888px.
                setLayout(minOf(metrics.widthPixels - px(64), px(320)), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return dialog
        }

        /**
         * Creates and shows the dialog in one call, and returns it so the caller can dismiss it
         * later.
         */
        fun show(): KQMUIDialog = create().apply { show() }
    }
}
