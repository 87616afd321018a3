/*
 * Runs the daily favorite-team check. On boot it only queues an alarm a few seconds ahead. When
 * the scheduler's alarm fires, it loads the stored session, fetches today's favorite fixtures
 * using the São Paulo date, and posts one notification per profile unless the app is in the
 * foreground. The work runs on a background thread under goAsync, and every run, whether it
 * succeeds or not, ends by scheduling the next day's alarm, so the chain of alarms keeps going.
 */
package com.zennoza.player.painel

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zennoza.player.NotificationAndWebViewHelper
import java.util.concurrent.Executors

class FavoriteTeamNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Logging is initialized first so that failures on the worker thread can be recorded.
        DiagnosticLog.initialize(context)
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            FavoriteTeamNotificationScheduler(context).scheduleSoon()
            return
        }
        if (intent.action != FavoriteTeamNotificationScheduler.ACTION) return

        // goAsync keeps the broadcast alive after onReceive returns while the network call runs;
        // finish must be called exactly once, and the finally block guarantees that.
        val pendingResult = goAsync()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // With no stored session the task returns early, but the finally block still
                // reschedules the alarm and finishes the broadcast.
                val session = SecureSessionStore(context).load() ?: return@execute
                val today = FavoriteTeamNotificationScheduler.brazilDate()
                val items = ProfileApiClient().favoriteFixtures(session.token, today)
                // While the app is in the foreground nothing is posted and nothing is marked shown
                // for the day.
                if (!MainActivity.appInForeground) notifyProfiles(context, today, items)
            } catch (exc: Exception) {
                DiagnosticLog.error("favorite_team_background_check_failed", exc)
            } finally {
                FavoriteTeamNotificationScheduler(context).scheduleNextDay()
                pendingResult.finish()
            }
        }
        executor.shutdown()
    }

    private fun notifyProfiles(context: Context, day: String, items: List<FavoriteFixtureMatch>) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationAndWebViewHelper.doNothing()
            manager.createNotificationChannel(NotificationAndWebViewHelper.createFavoriteTeamChannel())
        }
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Fixtures are grouped by profile so each profile gets one combined notification.
        val body = items.groupBy { it.profileId }
        for ((profileId, matches) in body) {
            // Each profile is notified at most once per day.
            val shownKey = "shown_${day}_$profileId"
            if (preferences.getBoolean(shownKey, false)) continue
            val profileName = matches.firstOrNull()?.profileName ?: "Perfil"
            // Team names from all of a profile's matches are merged without duplicates; for
            // example, A, B and A become A and B, which selects the plural text.
            val names = matches
                .flatMap { it.favoriteTeamNames }
                .distinct()
            if (names.isEmpty()) continue
            val contentText = if (names.size == 1) {
                "Hoje o seu time favorito joga: ${names.first()}."
            } else {
                "Hoje seus times favoritos jogam: ${names.joinToString(", ")}."
            }
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("favoriteProfileId", profileId)
                putExtra("openSports", true)
            }
            // The request code comes from the profile id, so each profile's pending intent keeps
            // its own extras instead of being overwritten by another profile's.
            val contentIntent = PendingIntent.getActivity(
                context,
                profileId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("$profileName: jogo hoje")
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build()
            // The id is fixed per profile, so posting again replaces that profile's notification;
            // the shown flag is written only after notify succeeds.
            manager.notify("favorite-team-$profileId".hashCode(), notification)
            preferences.edit().putBoolean(shownKey, true).apply()
        }
    }

    private companion object {
        const val CHANNEL_ID = "favorite_team_games"
        const val PREFERENCES = "favorite_team_notifications"
    }
}
