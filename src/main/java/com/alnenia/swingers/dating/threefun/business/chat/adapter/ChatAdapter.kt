/*
 * Shows a Realm-backed list of chat messages through two view delegates, one for sent and one for
 * received messages. Both ask the adapter back for a time header through getTime, which compares
 * each message's timestamp with the one before it.
 */
package com.alnenia.swingers.dating.threefun.business.chat.adapter

import android.content.Context
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean
import com.alnenia.swingers.dating.threefun.extension.getTimestamp
import com.alnenia.swingers.dating.threefun.realm.adapter.RealmMultiltemTypeAadapter
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean
import io.realm.OrderedRealmCollection
import java.util.Calendar
import java.util.Date

open class ChatAdapter(context: Context, chatSession: ChatSessionModel?,userProfile:UserProfileBean?, datas: OrderedRealmCollection<MessageBean>) : RealmMultiltemTypeAadapter<MessageBean>(context, datas, true) {
    init {
        this.addItemViewDelegate(object :MsgSendItemDelagate() {
            override fun getTimeString(position: Int): String? {
                return getTime(position)
            }

        })
        this.addItemViewDelegate(object :MsgComingItemDelagate(chatSession,userProfile){
            override fun getTimeString(position: Int): String? {
                return  getTime(position)
            }
        })
    }


    /**
     * Returns null on an empty list; otherwise the first message always gets a header and later
     * ones only when more than 5 * 60 = 300 seconds passed since the previous message, e.g.
     * previous ts 1000 and current 1301 gives a header, while 1300 gives null.
     */
    fun getTime(position: Int): String? {
        val data: OrderedRealmCollection<MessageBean> = getData()!!
        if (data.size == 0) {
            return null
        }
        val ts = getItem(position)!!.ts.toLong()
        return if (0 == position) {
            calShowTime(ts)
        } else {
            val lastTs = getItem(position - 1)!!.ts.toLong()
            if (ts - lastTs > 5 * 60) calShowTime(ts) else null
        }
    }

    private fun calShowTime(curtime: Long): String? {
        // ts is in seconds, scaled to milliseconds for Date; the label is HH:mm for today, MM-dd
        // HH:mm for another day this year, and the full date otherwise, all judged in the default
        // time zone.
        val time = curtime * 1000
        val date = Date(time)
        val todayCal = Calendar.getInstance()
        todayCal.time = date
        val year = todayCal[Calendar.YEAR]
        val month = todayCal[Calendar.MONTH]
        val day = todayCal[Calendar.DAY_OF_MONTH]
        val curCal = Calendar.getInstance()
        curCal.time = Date()
        val curYear = curCal[Calendar.YEAR]
        val curMonth = curCal[Calendar.MONTH]
        val curDay = curCal[Calendar.DAY_OF_MONTH]
        return if (year == curYear && month == curMonth && day == curDay) {
           date.getTimestamp("HH:mm")
        } else if (year == curYear) {
           date.getTimestamp("MM-dd HH:mm")
        } else {
            date.getTimestamp("yyyy-MM-dd HH:mm")
        }
    }


}
