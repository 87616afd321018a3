/*
 * Reports whether a sports playback request is still current: the request id must match and the
 * context must be the very same instance.
 */
package com.zennoza.player.painel

class SportsPlaybackStillCurrent(
    private val requestId: Int,
    private val activity: MainActivity,
    private val context: MainActivity.SportsPlaybackContext
) : () -> Boolean {

    override fun invoke(): Boolean =
        requestId == activity.playbackRequestId &&
            activity.sportsPlaybackContext === context
}
