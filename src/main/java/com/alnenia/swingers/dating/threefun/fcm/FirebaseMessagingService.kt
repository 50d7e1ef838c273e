/*
 * Receives FCM data messages and turns each one that carries a "message" value into a system
 * notification that opens MainActivity. While the app is in the foreground, a "type" of LikeU or
 * Matched also increments the matching counter in UserDataManager's user data. It then posts a
 * RefreshBadgeNumEvent over RxBus with the new total, and other types add nothing.
 * showNotification creates the channel on API 26 and up before building, then posts under a fixed
 * id.
 */
package com.alnenia.swingers.dating.threefun.fcm

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.hwangjr.rxbus.RxBus
import com.alnenia.swingers.dating.threefun.busevent.RefreshBadgeNumEvent
import com.quavimex.android.app.ForegroundCallbacks
import com.quavimex.android.app.UserDataManager
import com.quavimex.android.utils.AndroidVersionUtil
import com.orhanobut.logger.Logger
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    /**
     * These are values of the payload's "type" key, and only LikeU and Matched change state below.
     */
    val PushMessageType_System = "4"
    val PushMessageType_IM = "1"
    val PushMessageType_LikeU = "2"
    val PushMessageType_Matched = "7"
    val PushMessageType_Recommend = "6"

    private val hander = Handler(Looper.getMainLooper())

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Logger.d("onMessageReceived", remoteMessage)
        if (remoteMessage == null)
            return
        // Check if message contains a data payload.
        val customData = remoteMessage.data
        val messageInfo: String?
        if (customData.containsKey("message")) {
            messageInfo = customData["message"]
            showNotification(messageInfo)
            // The notification above is shown in every case, but badge counters change only while
            // the app is in the foreground.
            if (ForegroundCallbacks.get().isForeground) {
                val messageType = customData["type"]
                if (messageType == PushMessageType_System || messageType == PushMessageType_IM)
                {
                }
                else if (messageType == PushMessageType_LikeU)
                {
                    val badge_count = UserDataManager.getInstance().userData.badge_count
                    // If badge_count is null, the push still notifies but no counter moves.
                    if (badge_count != null) {
                        // Updates the shared user data in place, then posts the sum of both
                        // counters. For example, 3 likes and 2 matches become 4 and 2, and 6 is
                        // posted.
                        badge_count.new_liked_me_cnt = badge_count.new_liked_me_cnt + 1;
                        RxBus.get().post(RefreshBadgeNumEvent(1, badge_count.new_liked_me_cnt + badge_count.new_match_cnt))
                    }
                }
                else if (messageType == PushMessageType_Matched)
                {
                    val badge_count = UserDataManager.getInstance().userData.badge_count
                    if (badge_count != null) {
                        badge_count.new_match_cnt = badge_count.new_match_cnt + 1;
                        RxBus.get().post(RefreshBadgeNumEvent(1, badge_count.new_liked_me_cnt + badge_count.new_match_cnt))
                    }
                }
                else if (messageType == PushMessageType_Recommend)
                {

                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun showNotification(message: String?) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with an equal intent yields the same PendingIntent for every
        // notification.
        val pendingIntent = PendingIntent.getActivity(this, 0, /* Request code */
                intent,
                PendingIntent.FLAG_IMMUTABLE
        )

        // "notification" is the NOTIFICATION_SERVICE name.
        val notificationManager = getSystemService("notification") as NotificationManager
        // From Android 8 a notification shows only on a channel.
        val channelId = getString(R.string.app_name)
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id and its visible name are both the app name, and creating a channel
            // that already exists leaves it as it is.
            notificationManager.createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)

        // A tap opens MainActivity; on API 21 and up the full-screen intent is set as well.
        if (AndroidVersionUtil.HAS_SDKVERSION_21) {
            notificationBuilder.setFullScreenIntent(pendingIntent, true)
        }
        notificationBuilder.setContentIntent(pendingIntent)

        // Uses id 0 every time, so a new push replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
