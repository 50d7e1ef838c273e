package com.alnenia.swingers.dating.threefun.realm.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.quavimex.android.widget.adapter.MultiItemTypeAdapter
import com.quavimex.android.widget.adapter.base.ItemViewDelegate
import com.quavimex.android.widget.adapter.base.ViewHolder
import io.realm.OrderedRealmCollection
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObject
import io.realm.RealmResults

/**
 * RecyclerView adapter over a Realm collection, with one ItemViewDelegate per row type (the first
 * delegate whose isForViewType matches draws the row). With autoUpdate, a live RealmResults is
 * followed while the adapter is attached to a RecyclerView: each change redraws the whole list
 * (the lists sit inside EmptyWrapper, which can't take item-level notifications) and then tells
 * the onRealmDataChangeListener.
 */
open class RealmMultiltemTypeAadapter<T : RealmObject>(
    val context: Context,
    private var data: OrderedRealmCollection<T>?,
    private val autoUpdate: Boolean
) : RecyclerView.Adapter<ViewHolder>() {

    private val delegates = ArrayList<ItemViewDelegate<T>>()
    private var onItemClickListener: MultiItemTypeAdapter.OnItemClickListener? = null
    private var onRealmDataChangeListener: onRealmDataChangeListener? = null
    private var attachedCount = 0

    private val changeListener = OrderedRealmCollectionChangeListener<RealmResults<T>> { results, changeSet ->
        notifyDataSetChanged()
        onRealmDataChangeListener?.onChange(results, changeSet)
    }

    fun getData(): OrderedRealmCollection<T>? = data

    fun getItem(index: Int): T? = data?.let { if (index in 0 until it.size) it[index] else null }

    fun addItemViewDelegate(delegate: ItemViewDelegate<T>) {
        delegates.add(delegate)
    }

    fun setOnItemClickListener(listener: MultiItemTypeAdapter.OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setOnRealmDataChangeListener(listener: onRealmDataChangeListener) {
        onRealmDataChangeListener = listener
    }

    /** Shows another collection, moving the change listener to it. */
    open fun updateData(data: OrderedRealmCollection<T>?) {
        if (attachedCount > 0) removeListener(this.data)
        this.data = data
        if (attachedCount > 0) addListener(data)
        notifyDataSetChanged()
    }

    /** Called once for each new row view, before it is bound. */
    open fun onViewHolderCreated(holder: ViewHolder, itemView: View) {}

    override fun getItemCount(): Int = data?.size ?: 0

    /** A row's id is its stored object, which stays the same while the row lives. */
    override fun getItemId(position: Int): Long =
        getItem(position)?.let { System.identityHashCode(it).toLong() } ?: RecyclerView.NO_ID

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)!!
        val type = delegates.indexOfFirst { it.isForViewType(item, position) }
        require(type >= 0) { "No ItemViewDelegate added that matches position=$position in data source" }
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder.createViewHolder(context, parent, delegates[viewType].itemViewLayoutId)
        onViewHolderCreated(holder, holder.convertView)
        holder.convertView.setOnClickListener { v ->
            onItemClickListener?.onItemClick(v, holder, holder.adapterPosition)
        }
        holder.convertView.setOnLongClickListener { v ->
            onItemClickListener?.onItemLongClick(v, holder, holder.adapterPosition) ?: false
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        delegates[holder.itemViewType].convert(holder, getItem(position)!!, position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (attachedCount++ == 0) addListener(data)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (--attachedCount == 0) removeListener(data)
    }

    private fun addListener(data: OrderedRealmCollection<T>?) {
        if (autoUpdate && data is RealmResults<T>) data.addChangeListener(changeListener)
    }

    private fun removeListener(data: OrderedRealmCollection<T>?) {
        if (autoUpdate && data is RealmResults<T>) data.removeChangeListener(changeListener)
    }
}
