/*
 * Full-size placeholder that switches between a loading spinner and a message with an action
 * button. It starts in the loading state. setEmptyMessage hides the spinner and fades in the
 * message and action. setHideMessage reuses that path with fixed text and also shows the title.
 */
package com.alnenia.swingers.dating.threefun.view

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import com.pnikosis.materialishprogress.ProgressWheel
import com.alnenia.swingers.dating.threefun.R

class EmptyView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attributeSet, defStyle) {
    private var mContentView: View? = null
    private var mWheel: ProgressWheel? = null
    var mMessage: TextView? = null
    private var mAction: TextView? = null


    private var mTitle: TextView? = null

    init {
        init(context)

    }

    fun init(context: Context) {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.color.white)
        gravity = Gravity.CENTER
        val params =
            LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // This returns the EmptyView itself, so the params below become this view's own layout
        // params.
        mContentView = inflate(context, R.layout.layout_emptyview, this@EmptyView)
        mContentView?.layoutParams = params


        mTitle = findViewById(R.id.emptytitle)
        mMessage = findViewById(R.id.emptymessage)
        mWheel = findViewById(R.id.progress_wheel)
        mAction = findViewById(R.id.action)
        // Every new instance shows the spinner until a message is set.
        showLoadding()
    }


    fun showLoadding() {
        visibility = View.VISIBLE
        mTitle?.visibility = GONE
        mWheel?.visibility = View.VISIBLE
        mMessage?.visibility = GONE
        mAction?.visibility = GONE
    }

    fun setEmptyMessage(
        message: String,
        actionMessage: String,
        fuc: () -> Unit
    ) {
        visibility = View.VISIBLE
        mTitle?.visibility = GONE
        mWheel?.visibility = View.GONE
        mMessage?.apply {
            // The 500 ms fade runs only when the view comes from GONE, as after showLoadding.
            // Repeated calls only replace the text.
            if (visibility == View.GONE) {
                alpha = 0f
                visibility = View.VISIBLE
                ViewCompat.animate(this).setDuration(500).alpha(1f).start()
            }
            text = message
        }
        mAction?.apply {
            if (visibility == View.GONE) {
                alpha = 0f
                visibility = View.VISIBLE
                ViewCompat.animate(this).setDuration(500).alpha(1f).start()
            }
            text = actionMessage
            // Each call replaces the earlier listener, so only the latest fuc runs on click.
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    fuc.invoke()
                }

            })

        }
    }

    /**
     * Resolves both string resource ids, then delegates. An unknown id makes getString throw.
     */
    fun setEmptyMessage(messageId: Int,actionMessageId:Int,fuc: () -> Unit){
        val message = resources.getString(messageId)
        val actionMessage=resources.getString(actionMessageId)
        setEmptyMessage(message,actionMessage,fuc)

    }

    fun setHideMessage(fuc: () -> Unit){
        setEmptyMessage("Unhide your profile to meet couples & singles","Unhide",fuc)
        // This must come after the delegate call, because setEmptyMessage hides the title.
        mTitle?.visibility= VISIBLE
    }
}
