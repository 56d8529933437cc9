package com.bravatec.babyfeeding.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.bravatec.babyfeeding.MainActivity
import com.bravatec.babyfeeding.R

/**
 * Shows the feeding reminder when the alarm fires; tapping it opens the app.
 */
class FeedingReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "喂奶提醒", NotificationManager.IMPORTANCE_HIGH))
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("该喂奶了")
            .setContentText("已到预计的下次喂奶时间")
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        manager.notify(intent.getStringExtra(EXTRA_REQUEST_ID), NOTIFICATION_ID, notification)
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        private const val CHANNEL_ID = "feeding_reminder"
        private const val NOTIFICATION_ID = 1
    }
}
