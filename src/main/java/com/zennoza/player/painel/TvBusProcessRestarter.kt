/*
 * Restarts the whole app process by handing off to a helper activity and then letting that helper
 * make this process kill itself. `restart` first checks a once-per-process flag and, for a broken
 * runtime, a per-account cooldown. It then prepares or clears the handoff record in
 * `SecureSessionStore` and starts `TvBusRestartActivity`, passing this pid, a random token and a
 * `RestartControlBinder`. The helper sends the token back through that binder, and a match
 * triggers `Process.killProcess`. On any failure, or after a 12-second timeout, the stored
 * handoff, the cooldown claim and the `requested` flag are all rolled back so a later call can
 * retry.
 */
package com.zennoza.player.painel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Process
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Restarts the app process through [TvBusRestartActivity], which asks this process to exit before relaunching. */
object TvBusProcessRestarter {
    fun restart(
        activity: Activity,
        reason: TvBusRestartReason,
        onAbort: () -> Unit = {}
    ): TvBusRestartResult {
        // Only one restart can be pending per process; every failure and abort path below sets
        // this back to false.
        if (!requested.compareAndSet(false, true)) return TvBusRestartResult.ALREADY_REQUESTED
        val token = UUID.randomUUID().toString()
        val store = SecureSessionStore(activity)
        val prepared = runCatching {
            // A session is only looked at for `RUNTIME_BROKEN`; any other reason skips the
            // cooldown and only clears a stale handoff record.
            val session = P2Runtime.current.takeIf { reason == TvBusRestartReason.RUNTIME_BROKEN }
            when {
                // Cooldown example: a restart claimed for an account at time t makes a second one
                // at t+60s return THROTTLED, while one at t+100s is allowed.
                session != null && !claimRuntimeRecovery(activity, P2Runtime.accountKey(session.username), token) ->
                    TvBusRestartResult.THROTTLED
                session == null && !store.clearTvBusRestart() ->
                    TvBusRestartResult.FAILED
                session != null && !store.prepareTvBusRestart(token, System.currentTimeMillis() + HANDOFF_TTL_MS) ->
                    TvBusRestartResult.FAILED
                else -> TvBusRestartResult.STARTED
            }
        }.getOrDefault(TvBusRestartResult.FAILED)

        // Undo any partial preparation; `releaseRuntimeRecovery` only removes a claim written with
        // this same token.
        if (prepared != TvBusRestartResult.STARTED) {
            runCatching { store.clearTvBusRestart() }
            runCatching { releaseRuntimeRecovery(activity, token) }
            livenessToken = null
            requested.set(false)
            return prepared
        }

        // Declared `lateinit` because the abort lambda needs the binder, and the binder's failure
        // callback needs the lambda.
        lateinit var binder: TvBusProcessRestarter.RestartControlBinder
        val abortPendingRestart: () -> Unit = {
            if (binder.cancel()) {
                runCatching { store.clearTvBusRestart() }
                runCatching { releaseRuntimeRecovery(activity, token) }
                if (livenessToken === binder) livenessToken = null
                requested.set(false)
                // `onAbort` is skipped once the caller activity is finishing or destroyed, so its
                // UI is not touched.
                if (!activity.isFinishing && !activity.isDestroyed) onAbort()
            }
        }
        binder = RestartControlBinder(token) {
            // The failure callback can fire from a binder thread, so the abort is moved onto the
            // main looper.
            mainHandler.post { abortPendingRestart() }
        }
        livenessToken = binder
        // The binder travels in a `Bundle` extra so the helper can get it back as an `IBinder` and
        // link to this process's death.
        val extras = Bundle().apply {
            putBinder(TvBusRestartActivity.EXTRA_LIVENESS_BINDER, binder)
        }
        val intent = Intent(activity, TvBusRestartActivity::class.java)
            .putExtra(TvBusRestartActivity.EXTRA_OLD_PID, Process.myPid())
            .putExtra(TvBusRestartActivity.EXTRA_RESTART_TOKEN, token)
            .putExtras(extras)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
            )
        val launched = runCatching {
            activity.startActivity(intent)
            // If the helper never gets the process to exit within 12 seconds, this process stays
            // alive and rolls the restart back.
            mainHandler.postDelayed(
                { abortPendingRestart() },
                HELPER_COMPLETION_TIMEOUT_MS
            )
        }
        if (launched.isFailure) {
            // Cancelling makes any late control transaction from the helper fail authorization.
            binder.cancel()
            runCatching { store.clearTvBusRestart() }
            runCatching { releaseRuntimeRecovery(activity, token) }
            livenessToken = null
            requested.set(false)
            return TvBusRestartResult.FAILED
        }
        return TvBusRestartResult.STARTED
    }

    /** Records a recovery for the account unless one was already recorded within the cooldown. */
    private fun claimRuntimeRecovery(context: Context, accountKey: String, token: String): Boolean {
        val prefs = context.getSharedPreferences(RESTART_PREFERENCES, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastAt = prefs.getLong(LAST_RESTART_AT, 0L)
        // The range check also rejects a `lastAt` that lies in the future, so a clock moved
        // backwards does not block restarts for the full cooldown.
        if (prefs.getString(LAST_RESTART_ACCOUNT, "") == accountKey &&
            lastAt in (now - RESTART_COOLDOWN_MS)..now
        ) {
            return false
        }
        // The write is synchronous; a failed `commit` returns false, which the caller reports as
        // THROTTLED.
        return prefs.edit()
            .putString(LAST_RESTART_ACCOUNT, accountKey)
            .putLong(LAST_RESTART_AT, now)
            .putString(LAST_RESTART_TOKEN, token)
            .commit()
    }

    private fun releaseRuntimeRecovery(context: Context, token: String) {
        val prefs = context.getSharedPreferences(RESTART_PREFERENCES, Context.MODE_PRIVATE)
        // Matching the token keeps a failed attempt from erasing a claim recorded by a different
        // attempt.
        if (prefs.getString(LAST_RESTART_TOKEN, "") == token) {
            prefs.edit()
                .remove(LAST_RESTART_ACCOUNT)
                .remove(LAST_RESTART_AT)
                .remove(LAST_RESTART_TOKEN)
                .commit()
        }
    }

    /**
     * Clears the cooldown claim no matter which token made it, using an asynchronous `apply`.
     */
    fun markRuntimeReady(context: Context) {
        context.getSharedPreferences(RESTART_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(LAST_RESTART_ACCOUNT)
            .remove(LAST_RESTART_AT)
            .remove(LAST_RESTART_TOKEN)
            .apply()
    }

    private val requested = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Points at the binder of the pending restart; the abort path clears it only if it still
     * refers to that same binder.
     */
    private var livenessToken: RestartControlBinder? = null

    class RestartControlBinder(
        private val token: String,
        onTerminationStartFailure: () -> Unit
    ) : Binder() {
        /**
         * The process is killed on its own daemon thread rather than on the binder thread, so
         * `onTransact` can still write its reply first.
         */
        private val authorization = TvBusRestartAuthorization(onTerminationStartFailure) {
            Thread(
                { Process.killProcess(Process.myPid()) },
                "p2play-tvbus-process-exit"
            ).apply {
                isDaemon = true
                start()
            }
            true
        }

        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int
        ): Boolean {
            if (code != TvBusRestartActivity.CONTROL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags)
            }
            // A wrong interface descriptor makes `enforceInterface` throw, which is turned into an
            // unauthorized reply rather than an exception.
            val authorized = runCatching {
                data.enforceInterface(TvBusRestartActivity.CONTROL_DESCRIPTOR)
                data.readString() == token && authorization.acknowledgeAndStart()
            }.getOrDefault(false)
            // The reply always has an exception header followed by an int, which is the layout
            // `requestOldProcessTermination` reads.
            reply?.writeNoException()
            reply?.writeInt(if (authorized) 1 else 0)
            return true
        }

        fun cancel(): Boolean = authorization.cancel()
    }

    /**
     * Handoff record lifetime passed to `prepareTvBusRestart` as an absolute deadline, which is
     * now plus 120 s.
     */
    private const val HANDOFF_TTL_MS = 120_000L
    private const val RESTART_PREFERENCES = "p2play_tvbus_restart"
    private const val RESTART_COOLDOWN_MS = 90_000L
    /**
     * The abort delay used after launching the helper.
     */
    private const val HELPER_COMPLETION_TIMEOUT_MS = 12_000L
    private const val LAST_RESTART_ACCOUNT = "last_account"
    private const val LAST_RESTART_AT = "last_at"
    private const val LAST_RESTART_TOKEN = "last_token"
}
