/*
 * Keeps per-profile game reminders as a JSON array in private shared preferences, and pairs each
 * one with an alarm that broadcasts to GameReminderReceiver ten minutes before kickoff. set
 * rewrites the stored list and the alarm together, and rescheduleAll re-arms the ones still ahead.
 * due and claimNotification decide whether a reminder may still be shown. A separate boolean
 * "shown" key per profile and fixture records that a notification was handed out, so later calls
 * to due and claimNotification skip that reminder until set clears the key.
 */
package com.zennoza.player.painel

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal class GameReminderStore(private val context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * If the kickoff text can't be parsed, this returns false without touching storage or alarms.
     * Otherwise any stored entry for the same profile and fixture is dropped and its alarm
     * cancelled first, so enabling twice still leaves one entry and one alarm.
     */
    fun set(profileId: String, fixture: SportsFixture, enabled: Boolean): Boolean {
        val kickoff = fixtureKickoff(fixture.kickoff) ?: return false
        val existing = reminders()
        val existed = existing.any { it.profileId == profileId && it.fixtureId == fixture.id }
        val updated = existing.filterNot { it.profileId == profileId && it.fixtureId == fixture.id }.toMutableList()
        cancel(profileId, fixture.id)
        if (enabled) {
            val reminder =
                GameReminder(
                    profileId = profileId,
                    fixtureId = fixture.id,
                    kickoffEpochMs = kickoff,
                    home = fixture.home.name,
                    away = fixture.away.name,
                    providers = fixture.providers,
                    broadcasters = fixture.broadcasters,
                )
            updated += reminder
            schedule(reminder)
        }
        save(updated)
        // The shown flag survives only when a reminder that was already stored is enabled again,
        // so refreshing it doesn't make it notify a second time.
        if (!enabled || !existed) {
            // Allows re-enabling a reminder after its notification has already fired.
            preferences.edit().remove(shownKey(profileId, fixture.id)).apply()
        }
        return true
    }

    /**
     * The window is inclusive at both ends. For a kickoff at 3_600_000 ms, any nowMs from
     * 3_000_000 to 5_400_000 qualifies, and reminders already flagged as shown are skipped.
     */
    fun due(profileId: String, nowMs: Long): List<GameReminder> {
        val due =
            reminders().filter { reminder ->
                reminder.profileId == profileId &&
                    nowMs >= reminder.kickoffEpochMs - TEN_MINUTES &&
                    nowMs <= reminder.kickoffEpochMs + THIRTY_MINUTES &&
                    !preferences.getBoolean(shownKey(reminder.profileId, reminder.fixtureId), false)
            }
        if (due.isNotEmpty()) {
            // Mark the returned reminders as shown.
            val edit = preferences.edit()
            due.forEach { edit.putBoolean(shownKey(it.profileId, it.fixtureId), true) }
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // following due call in the same process already skips these reminders.
            edit.apply()
        }
        return due
    }

    fun contains(profileId: String, fixtureId: String): Boolean =
        reminders().any { it.profileId == profileId && it.fixtureId == fixtureId }

    fun wasShown(profileId: String, fixtureId: String): Boolean =
        preferences.getBoolean(shownKey(profileId, fixtureId), false)

    /**
     * This is a check-and-set on the shown key. Only the first caller that finds it unset gets
     * true, and every later caller gets false.
     */
    fun claimNotification(profileId: String, fixtureId: String): Boolean {
        // Commit synchronously so the claim is stored before returning.
        val key = shownKey(profileId, fixtureId)
        if (preferences.getBoolean(key, false)) return false
        preferences.edit().putBoolean(key, true).commit()
        return true
    }

    fun rescheduleAll() {
        // Reminders whose kickoff has already passed stay in storage but get no new alarm.
        reminders().filter { it.kickoffEpochMs > System.currentTimeMillis() }.forEach(::schedule)
    }

    private fun reminders(): List<GameReminder> =
        try {
            // Any parse failure yields an empty list instead of an exception. Entries that aren't
            // objects or that lack a fixtureId are dropped, and a missing kickoff reads as 0.
            val array = JSONArray(preferences.getString(REMINDERS_KEY, "[]") ?: "[]")
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val fixtureId = item.optString("fixtureId")
                if (fixtureId.isBlank()) return@mapNotNull null
                GameReminder(
                    profileId = item.optString("profileId"),
                    fixtureId = fixtureId,
                    kickoffEpochMs = item.optLong("kickoffEpochMs"),
                    home = item.optString("home"),
                    away = item.optString("away"),
                    providers = strings(item.optJSONArray("providers")),
                    broadcasters = strings(item.optJSONArray("broadcasters")),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }

    private fun strings(array: JSONArray?): List<String> =
        buildList {
            if (array == null) return@buildList
            for (index in 0 until array.length()) {
                // Blank entries are dropped, so a list that was saved may come back shorter.
                array.optString(index).takeIf { !it.isNullOrBlank() }?.let { add(it) }
            }
        }

    private fun save(reminders: List<GameReminder>) {
        val array = JSONArray()
        reminders.forEach { reminder ->
            array.put(JSONObject()
                .put("profileId", reminder.profileId)
                .put("fixtureId", reminder.fixtureId)
                .put("kickoffEpochMs", reminder.kickoffEpochMs)
                .put("home", reminder.home)
                .put("away", reminder.away)
                .put("providers", JSONArray(reminder.providers))
                .put("broadcasters", JSONArray(reminder.broadcasters)))
        }
        preferences.edit().putString(REMINDERS_KEY, array.toString()).apply()
    }

    private fun schedule(reminder: GameReminder) {
        // The alarm is never set earlier than one second from now. For a kickoff five minutes
        // ahead, kickoff minus ten minutes is already past, so the alarm fires after one second.
        val triggerAt = max(System.currentTimeMillis() + 1_000, reminder.kickoffEpochMs - TEN_MINUTES)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = pendingIntent(reminder, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        // RTC_WAKEUP with setAndAllowWhileIdle wakes the device and may fire during Doze, but the
        // delivery time is not exact.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
    }

    private fun cancel(profileId: String, fixtureId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The placeholder reminder works because PendingIntent matching compares the request code
        // and the intent's action and component, not its extras. FLAG_NO_CREATE returns null when
        // no such alarm exists, and then nothing is cancelled.
        pendingIntent(GameReminder(profileId, fixtureId, 0, "", "", emptyList(), emptyList()), PendingIntent.FLAG_NO_CREATE)?.let(alarmManager::cancel)
    }

    private fun pendingIntent(reminder: GameReminder, flags: Int): PendingIntent? {
        val intent =
            Intent(context, GameReminderReceiver::class.java)
                .setAction("com.zennoza.player.painel.GAME_REMINDER")
                .putExtra("profileId", reminder.profileId)
                .putExtra("fixtureId", reminder.fixtureId)
                .putExtra("home", reminder.home)
                .putExtra("away", reminder.away)
        // The request code is derived from the profile and fixture pair, which lets cancel and
        // FLAG_UPDATE_CURRENT reach the same PendingIntent for one reminder. FLAG_IMMUTABLE is
        // always added to the flags passed in.
        return PendingIntent.getBroadcast(
            context,
            "${reminder.profileId}:${reminder.fixtureId}".hashCode(),
            intent,
            flags or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun shownKey(profileId: String, fixtureId: String) = "shown_${profileId}_$fixtureId"

    companion object {
        private const val PREFERENCES = "game_reminders"
        private const val REMINDERS_KEY = "scheduled"
        /**
         * Ten minutes is both the alarm lead time and the start of due's window, and thirty
         * minutes after kickoff ends that window.
         */
        private const val TEN_MINUTES = 10 * 60_000L
        private const val THIRTY_MINUTES = 30 * 60_000L

        /**
         * A null result here makes set return false.
         */
        fun fixtureKickoff(value: String): Long? = parseSportsKickoff(value)
    }
}
