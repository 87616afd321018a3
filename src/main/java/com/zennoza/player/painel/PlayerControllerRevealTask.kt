/*
 * Hides the active player controller once its reveal gate has expired, posting itself again for
 * the remaining time while the gate is still open. It stops without acting if another player view
 * has become active.
 */
package com.zennoza.player.painel

import android.os.SystemClock
import androidx.media3.ui.PlayerView

class PlayerControllerRevealTask(
    private val view: PlayerView,
    private val activity: MainActivity
) : Runnable {

    override fun run() {
        if (view !== activity.activePlayerView) return
        val remaining = activity.playerControllerRevealGate.remainingMs(
            SystemClock.elapsedRealtime()
        )
        if (remaining > 0L) {
            activity.playbackHandler.postDelayed(this, remaining)
        } else {
            activity.playerControllerHideTask = null
            activity.hideActivePlayerController()
        }
    }
}
