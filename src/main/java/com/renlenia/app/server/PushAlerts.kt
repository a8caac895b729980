/*
 * Posts a test notification on a default-importance channel, and throws when the user has turned
 * the app's notifications off. Creating the same channel id again keeps any settings the user
 * changed. The fixed id 1 makes each test replace the previous one.
 */
package com.renlenia.app.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.renlenia.app.R

/** Local notifications of the app; the test one shows that the phone lets them through. */
object PushAlerts {
    fun sendTest(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        check(manager.areNotificationsEnabled()) { "Уведомления выключены в настройках Android" }
        manager.createNotificationChannel(NotificationChannel("renlenia_alerts", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(1, Notification.Builder(context, "renlenia_alerts")
            .setSmallIcon(R.drawable.renlenia_brand_mark)
            .setContentTitle(ManagedBrand.name)
            .setContentText("Контрольное уведомление")
            .build())
    }
}
