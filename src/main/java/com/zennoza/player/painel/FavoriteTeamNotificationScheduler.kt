/*
 * Schedules the broadcast alarm that drives the favorite-team check, either a few seconds from now
 * or at 08:00 São Paulo time on the next day. It also formats today's São Paulo date for the
 * fixtures request.
 */
package com.zennoza.player.painel

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class FavoriteTeamNotificationScheduler(private val context: Context) {
    fun scheduleNextDay() {
        // The date always moves to the next calendar day, whatever the current hour; a run at
        // 01:00 still targets 08:00 of the following day, not the same morning.
        val next = Calendar.getInstance(BRAZIL_TIME_ZONE).apply {
            timeInMillis = System.currentTimeMillis()
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        schedule(next.timeInMillis)
    }

    fun scheduleSoon() {
        schedule(System.currentTimeMillis() + 8_000)
    }

    private fun schedule(triggerAt: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The fixed request code and action make every call replace the single pending alarm;
        // setAndAllowWhileIdle lets it fire during Doze, at an inexact time.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                Intent(context, FavoriteTeamNotificationReceiver::class.java).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }

    companion object {
        const val ACTION = "com.zennoza.player.painel.FAVORITE_TEAM_DAILY"
        private const val REQUEST_CODE = 7901
        val BRAZIL_TIME_ZONE: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")

        fun brazilDate(): String {
            // Locale.US keeps the digits ASCII in the yyyy-MM-dd string.
            return SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = BRAZIL_TIME_ZONE }
                .format(Date())
        }
    }
}
