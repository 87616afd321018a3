/*
 * Runs in the new process as the helper that finishes a restart started by
 * `TvBusProcessRestarter`. `onCreate` checks the pid, token and liveness binder from the intent
 * and links to the binder's death. It then either launches `MainActivity` straight away if the old
 * process is already gone, or asks it to exit through a control transaction. Launching happens at
 * most once, whether it is triggered by the death notification, a delayed check or a retry tap. An
 * `attempt` counter keeps an older delayed check from acting after a newer request has been made.
 */
package com.zennoza.player.painel

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Process
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.zennoza.player.R
import java.util.concurrent.atomic.AtomicBoolean

/** Asks the old process to exit through its liveness binder, then relaunches MainActivity in a fresh process. */
class TvBusRestartActivity : Activity() {

    /**
     * Back is ignored so the handoff cannot be abandoned halfway through.
     */
    override fun onBackPressed() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply {
            text = "Preparando os canais..."
            gravity = Gravity.CENTER
            textSize = 20f
            setTextColor(getColor(R.color.text_primary))
            setBackgroundColor(getColor(R.color.background))
        }
        setContentView(status)
        oldPid = intent.getIntExtra(EXTRA_OLD_PID, -1)
        restartToken = intent.getStringExtra(EXTRA_RESTART_TOKEN).orEmpty()
        liveness = intent.extras?.getBinder(EXTRA_LIVENESS_BINDER)
        val binder = liveness
        // A matching pid means this is not a fresh process and no restart happened. A UUID token
        // has 36 characters, which fits the 32–64 range.
        if (oldPid <= 0 || oldPid == Process.myPid() || !validToken(restartToken) || binder == null) {
            finishAndRemoveTask()
            return
        }
        // `linkToDeath` throws if the binder is already dead; that case is caught here and handled
        // by the liveness check below.
        runCatching { binder.linkToDeath(deathRecipient, 0) }
        if (liveness?.isBinderAlive != true) {
            launchFreshProcess()
            return
        }
        terminateOldProcess()
    }

    private fun launchFreshProcess() {
        // Guards against a double launch when the death recipient and a delayed check both fire.
        if (!launched.compareAndSet(false, true)) return
        // Drops any pending exit-timeout check before leaving.
        handler.removeCallbacksAndMessages(null)
        // The restart token is passed on to `MainActivity` with the launch intent.
        val intent = Intent.makeRestartActivityTask(ComponentName(this, MainActivity::class.java))
            .putExtra(EXTRA_RESTART_TOKEN, restartToken)
        runCatching {
            startActivity(intent)
            overridePendingTransition(0, 0)
            finishAndRemoveTask()
        }.onFailure {
            // Resetting the flag lets a tap on the status view try the launch again.
            launched.set(false)
            status.text = "Nao foi possivel reabrir. Selecione para tentar novamente."
            status.isFocusable = true
            status.isClickable = true
            status.setOnClickListener(RestartClickListener(this, 0))
            status.requestFocus()
        }
    }

    /**
     * Writes the interface descriptor and then the token, in the order
     * `RestartControlBinder.onTransact` reads them.
     */
    private fun requestOldProcessTermination(): OldProcessTerminationResult {
        val binder = liveness ?: return OldProcessTerminationResult.REJECTED
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(CONTROL_DESCRIPTOR)
            data.writeString(restartToken)
            val transactionCompleted = binder.transact(CONTROL_TRANSACTION, data, reply, 0)
            // If `transact` returns false, the outcome is treated as UNKNOWN rather than as a
            // rejection.
            if (!transactionCompleted) {
                OldProcessTerminationResult.UNKNOWN
            } else {
                reply.readException()
                if (reply.readInt() == 1) {
                    OldProcessTerminationResult.ACCEPTED
                } else {
                    OldProcessTerminationResult.REJECTED
                }
            }
        } catch (_: Exception) {
            // A dead-object or parcel error also lands here, and the wait that follows decides by
            // checking binder liveness.
            OldProcessTerminationResult.UNKNOWN
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    private fun terminateOldProcess() {
        if (liveness?.isBinderAlive != true) {
            launchFreshProcess()
            return
        }
        // Each request gets a new number, so delayed checks from earlier requests become no-ops.
        val expectedAttempt = ++attempt
        status.isFocusable = false
        status.isClickable = false
        when (requestOldProcessTermination()) {
            OldProcessTerminationResult.ACCEPTED ->
                waitForOldProcessExit(expectedAttempt, finishIfAlive = false)
            // If there was no clear answer, the helper waits once and gives up if the old process
            // is still alive.
            OldProcessTerminationResult.UNKNOWN ->
                waitForOldProcessExit(expectedAttempt, finishIfAlive = true)
            // A rejected token still leads to a launch if the old process happened to die;
            // otherwise the helper just closes.
            OldProcessTerminationResult.REJECTED -> {
                if (liveness?.isBinderAlive != true) {
                    launchFreshProcess()
                } else {
                    finishAndRemoveTask()
                }
            }
        }
    }

    private fun waitForOldProcessExit(
        expectedAttempt: Int,
        finishIfAlive: Boolean
    ) {
        handler.postDelayed({
            // Stops if a launch has already happened or a newer attempt has replaced this one.
            if (launched.get() || expectedAttempt != attempt) return@postDelayed
            if (liveness?.isBinderAlive != true) {
                launchFreshProcess()
            } else if (finishIfAlive) {
                finishAndRemoveTask()
            } else {
                status.text = "Nao foi possivel reabrir. Selecione para tentar novamente."
                status.isFocusable = true
                status.isClickable = true
                // After an accepted request where the process still did not exit, tapping sends a
                // new termination request.
                status.setOnClickListener(RestartClickListener(this, 1))
                status.requestFocus()
            }
        }, OLD_PROCESS_EXIT_TIMEOUT_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Unlinking can throw if the binder was never linked or is already dead; that error is
        // ignored.
        runCatching { liveness?.unlinkToDeath(deathRecipient, 0) }
        super.onDestroy()
    }

    enum class OldProcessTerminationResult {
        ACCEPTED,
        REJECTED,
        UNKNOWN
    }

    private val launched = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())

    private var oldPid = -1
    private var restartToken = ""
    private var attempt = 0
    /**
     * Death notifications arrive on a binder thread, so the launch is moved to the UI thread.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        runOnUiThread { launchFreshProcess() }
    }
    private lateinit var status: TextView
    private var liveness: IBinder? = null

    companion object {
        const val CONTROL_DESCRIPTOR = "com.zennoza.player.tvbus.RESTART_CONTROL"
        /**
         * Must equal the code `RestartControlBinder` checks; any other code falls through to the
         * default `Binder` handling.
         */
        const val CONTROL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 41
        const val EXTRA_LIVENESS_BINDER = "liveness_binder"
        const val EXTRA_OLD_PID = "old_pid"
        const val EXTRA_RESTART_TOKEN = "restart_token"

        /** The status view's taps (RestartClickListener): launch again, or ask the old process again to exit. */
        @JvmStatic
        fun onRelaunchClicked(activity: TvBusRestartActivity, view: View) = activity.launchFreshProcess()

        @JvmStatic
        fun onTerminateRetryClicked(activity: TvBusRestartActivity, view: View) = activity.terminateOldProcess()

        /**
         * How long the helper waits after a termination request before checking whether the old
         * process is gone.
         */
        private const val OLD_PROCESS_EXIT_TIMEOUT_MS = 2_500L

        /**
         * Accepts 32 to 64 characters made of letters, digits and hyphens; for example, a
         * 36-character UUID string passes.
         */
        private fun validToken(token: String) =
            token.length in 32..64 &&
                token.all { it.isLetterOrDigit() || it == '-' }
    }
}
