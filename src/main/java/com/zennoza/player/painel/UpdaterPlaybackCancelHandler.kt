/*
 * When the update is canceled, it increments playbackRequestId, dismisses any playback loading
 * dialog and releases the player; false does nothing.
 */
package com.zennoza.player.painel

internal class UpdaterPlaybackCancelHandler(
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override operator fun invoke(canceled: Boolean) {
        if (canceled) {
            activity.playbackRequestId++
            activity.playbackLoadingDialog?.dismiss()
            activity.releasePlayer()
        }
    }
}
