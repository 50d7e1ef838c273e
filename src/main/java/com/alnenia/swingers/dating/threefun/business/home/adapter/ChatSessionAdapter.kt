/*
 * Backs a chat session list with Realm data and keeps it sorted by lastmessage_ts, newest first.
 * Each row is a swipe layout: the subclass's content layout and right-menu layout are inflated
 * into it once per holder, and swipeConvert fills the content. For every session usr_id the
 * adapter holds the MessageBean results from ChatHelper and one change listener that refreshes
 * that session's row. updateData and onAttachedToRecyclerView attach these listeners, and
 * onDetachedFromRecyclerView removes them.
 */
package com.alnenia.swingers.dating.threefun.business.home.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.quavimex.android.swipemenu.SwipeHorizontalMenuLayout
import com.quavimex.android.widget.adapter.base.ItemViewDelegate
import com.quavimex.android.widget.adapter.base.ViewHolder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.business.chat.helper.ChatHelper
import com.alnenia.swingers.dating.threefun.realm.adapter.RealmMultiltemTypeAadapter
import com.alnenia.swingers.dating.threefun.realm.adapter.onRealmDataChangeListener
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollection
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import io.realm.Sort

/**
 * mLayoutId is the row content layout and mSwipMenuId the right swipe menu layout; both are
 * inflated in onViewHolderCreated.
 */
abstract class ChatSessionAdapter(val activity: MainActivity,protected var mLayoutId: Int, protected var mSwipMenuId: Int, data: OrderedRealmCollection<ChatSessionModel>?) : RealmMultiltemTypeAadapter<ChatSessionModel>(activity, data, true) {

    protected var mInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Read on every bind, so a change affects only rows bound afterwards.
     */
    var isSwipMenuEable = true
    private var mOnSwipeListener: ChatSessionAdapter.OnMenuItemClickListener? = null
    
    /**
     * One listener per usr_id, reused across updates; only its adapterPosition is moved, so a
     * session never gets a second listener object.
     */
    private val listeners:MutableMap<String, messageOrderedRealmCollectionChangeListener> = mutableMapOf()
    /**
     * Latest message results per usr_id, kept so that a listener can later be removed from the
     * same results it was added to.
     */
    protected val messages:MutableMap<String, RealmResults<MessageBean>> = mutableMapOf()


    init {
        // Every item uses this one delegate, so all rows share layout_swiplayout and are bound
        // through convert.
        addItemViewDelegate(object : ItemViewDelegate<ChatSessionModel> {
            override fun getItemViewLayoutId(): Int = R.layout.layout_swiplayout

            override fun isForViewType(item: ChatSessionModel, position: Int): Boolean {
                return true
            }

            override fun convert(holder: ViewHolder, t: ChatSessionModel, position: Int) {
                this@ChatSessionAdapter.convert(holder, t, position)
            }
        })
        setHasStableIds(true)
        // Any change to the session collection re-runs the sort and a full redraw.
        setOnRealmDataChangeListener(object : onRealmDataChangeListener {
            override fun onChange(data: Any?, changeSet: OrderedCollectionChangeSet?) {
                sortChatSession()
            }
        })
    }
    
    /**
     * Runs after each Realm change and after updateData; notifyDataSetChanged redraws every row.
     */
    fun sortChatSession(){
        getData()?.sort("lastmessage_ts", Sort.DESCENDING)
        notifyDataSetChanged()
    }

    override fun onViewHolderCreated(holder: ViewHolder, itemView: View) {
        super.onViewHolderCreated(holder, itemView)
        // The row root must be the SwipeHorizontalMenuLayout from layout_swiplayout. Content and
        // menu are inflated without attaching and then added, so this happens once per holder, not
        // per bind.
        val sml = itemView as SwipeHorizontalMenuLayout
        val contentViewParent = sml.findViewById<View>(R.id.smContentView) as ViewGroup
        val rightMenuViewParent = sml.findViewById<View>(R.id.smMenuViewRight) as ViewGroup

        val contentItemView = mInflater.inflate(mLayoutId, contentViewParent, false)
        if (contentItemView != null) {
            contentViewParent.addView(contentItemView)
        }
        val rightItemView = mInflater.inflate(mSwipMenuId, rightMenuViewParent, false)
        if (rightItemView != null) {
            rightMenuViewParent.addView(rightItemView)
        }

    }

    fun setSwipeMenuEnabled(enable: Boolean) {
        this.isSwipMenuEable = enable
    }

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        this.mOnSwipeListener = listener
    }

    protected fun convert(holder: ViewHolder, t: ChatSessionModel, position: Int) {
        val sml = holder.getView<SwipeHorizontalMenuLayout>(R.id.sml)
        // Re-applied on each bind, so recycled rows pick up the current isSwipMenuEable.
        sml.setSwipeEnable(isSwipMenuEable)
        val parent = holder.getView<View>(R.id.smMenuViewRight) as ViewGroup
        // The first child is the root inflated from mSwipMenuId.
        val child = parent.getChildAt(0)
        // In a group menu each child's id is overwritten with its index, which becomes the index
        // given to the listener. For example, a menu with two buttons reports 0 and 1.
        if (child is ViewGroup) {
            for (i in 0 until child.childCount) {
                val v = child.getChildAt(i)
                v.id = i
                v.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (mOnSwipeListener != null) {
                            // A false return closes the menu, while true leaves it open. position
                            // is the one captured at bind time.
                            if (!mOnSwipeListener!!.onMenuItemClick(position, sml, v.id)) {
                                sml.smoothCloseMenu()
                            }
                        }
                    }
                })
            }
        } else {
            // A menu that is a single view always reports index 0.
            child.id = 0
            child.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (mOnSwipeListener != null) {
                        if (!mOnSwipeListener!!.onMenuItemClick(position, sml, v.id)) {
                            sml.smoothCloseMenu()
                        }
                    }
                }
            })
        }
        swipeConvert(holder, t, position)
    }

    /**
     * index is the session's place in the incoming data, before sorting. The base class takes the
     * data only after the listeners are moved, and the list is then re-sorted.
     */
    override fun updateData(data: OrderedRealmCollection<ChatSessionModel>?) {
        data?.let {
            for ((index, element) in data.withIndex()) {
                val realm = activity.getDefaultRealmInstance()
                val messageBean = ChatHelper.getMessageBean(realm, element.usr_id, element.has_usrid)
                // The listener is removed from the results it was added to, when they are still
                // valid; the add below happens whether or not the new results are valid.
                val previous = messages.put(element.usr_id, messageBean)
                if (isMessagesValid(previous)){
                    removeMessageListener(element.usr_id,previous)
                }
                addMessageListener(element.usr_id,index,messageBean)
            }
        }
        super.updateData(data)
        sortChatSession()
    }

    /**
     * Subclasses bind the session into the content view here, after the menu is wired.
     */
    protected abstract fun swipeConvert(holder: ViewHolder?, t: ChatSessionModel, position: Int)

    interface OnMenuItemClickListener {
        /**
         * @param index 从0开始
         */
        fun onMenuItemClick(position: Int, view: View, index: Int): Boolean
    }
    
    /**
     * False for null results, and for results that Realm no longer considers valid.
     */
    private fun isMessagesValid(realmResults:RealmResults<MessageBean>?):Boolean {
        return realmResults!=null && realmResults.isValid
    }
    
    //message的更新监听，引起ChatSession的更新
    private abstract class messageOrderedRealmCollectionChangeListener(var adapterPosition:Int) : OrderedRealmCollectionChangeListener<RealmResults<MessageBean>>
    
    /**
     * Null results add nothing and leave the maps unchanged. The listener's onChange calls
     * notifyItemChanged on its stored adapterPosition.
     */
    private fun addMessageListener(userid: String, position: Int,results:RealmResults<MessageBean>?) {
        if (results!=null) {
            var listener: messageOrderedRealmCollectionChangeListener? = null
            if (listeners.containsKey(userid)) {
                listener = listeners.get(userid)!!
                listener.adapterPosition = position
            } else {
                listener = object : messageOrderedRealmCollectionChangeListener(position) {
                    override fun onChange(t: RealmResults<MessageBean>?, changeSet: OrderedCollectionChangeSet?) {
                        this@ChatSessionAdapter.notifyItemChanged(adapterPosition)
                    }
                }
            }
            listeners.put(userid, listener)
            results.addChangeListener(listener)
        }
    }
    /**
     * Removal uses the listener stored for usr_id; nothing happens when no listener was ever
     * created for it.
     */
    private fun removeMessageListener(userid: String,results:RealmResults<MessageBean>?) {
        if (results!=null && listeners.containsKey(userid)) {
            results.removeChangeListener(listeners.get(userid))
        }
    }
    
    /**
     * Fetches fresh message results for every session and moves the listeners onto them, as
     * updateData does.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        getData()?.let {
            for ((index, element) in it.withIndex()) {
                val realm = activity.getDefaultRealmInstance()
                val messageBean = ChatHelper.getMessageBean(realm, element.usr_id, element.has_usrid)
                // As in updateData: the listener leaves the earlier results while they are valid.
                val previous = messages.put(element.usr_id, messageBean)
                if (isMessagesValid(previous)){
                    removeMessageListener(element.usr_id,previous)
                }
                //增加监听
                addMessageListener(element.usr_id, index, messageBean)
            }
        }

    }
    
    /**
     * Listeners come off the current results, but the maps keep their entries, so a later attach
     * reuses the same listener objects.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        getData()?.let {
            for (session in it) {
                removeMessageListener(session.usr_id, messages.get(session.usr_id))
            }
        }
    }


}
