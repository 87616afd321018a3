/*
 * Starts a sports signal from its quality row. It does this only when the row is not already
 * playing and canSelectSportsSignal accepts the name.
 */
package com.zennoza.player.painel

internal class SportsChannelSelectAction(
    private val active: Boolean,
    private val activity: MainActivity,
    private val name: String,
    private val session: AppSession,
) : () -> Unit {
    override fun invoke() {
        if (!active && activity.canSelectSportsSignal(name)) {
            activity.releasePlayer()
            // The attempted-names list is cleared before opening, so the new channel starts with
            // an empty attempt record.
            activity.sportsPlaybackAttemptedChannelNames.clear()
            activity.openSportsChannel(session, name)
        }
    }
}
