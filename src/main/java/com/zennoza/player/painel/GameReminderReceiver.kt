/*
 * Shows a one-time kickoff notification for a profile's fixture when its alarm fires. It first
 * checks that the reminder was not shown before, that the app is in the background, that
 * notifications are permitted and that the store grants the claim. A boot broadcast instead
 * reschedules every stored reminder.
 */
package com.zennoza.player.painel

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zennoza.player.NotificationAndWebViewHelper

class GameReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // Alarms do not survive a reboot, so all stored reminders are rescheduled here.
            GameReminderStore(context).rescheduleAll()
            return
        }
        // Both ids are required; an alarm missing either one is dropped silently.
        val profileId = intent.getStringExtra("profileId") ?: return
        val fixtureId = intent.getStringExtra("fixtureId") ?: return
        val home = intent.getStringExtra("home") ?: "Jogo"
        val away = intent.getStringExtra("away") ?: ""
        val store = GameReminderStore(context)
        val reminder = store.wasShown(profileId, fixtureId)
        if (reminder) return
        if (MainActivity.appInForeground) return
        // From Android 13 on, posting needs the POST_NOTIFICATIONS runtime permission; without it
        // the reminder is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // Posting depends on claimNotification returning true; wasShown alone does not decide it.
        if (!store.claimNotification(profileId, fixtureId)) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationAndWebViewHelper.doNothing()
            manager.createNotificationChannel(NotificationAndWebViewHelper.createGameReminderChannel())
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("openSports", true)
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            fixtureId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Jogo comecando em 10 minutos")
            .setContentText("$home x $away. Toque para escolher o canal.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // The fixture id's hash serves as both the pending intent request code and the
        // notification id, so a repeated alarm for the same fixture replaces its notification
        // instead of adding another.
        manager.notify(fixtureId.hashCode(), notification)
    }

    private companion object {
        const val CHANNEL_ID = "game_reminders"
    }
}
