/*
 * One account check after a P2P playback error: the account, the commercial selection's epoch, the
 * playback request and the policy's generation it was issued under; and the two currency checks
 * the check runs with it, before its lookup and before it touches the player.
 */
package com.zennoza.player.painel

import com.zennoza.player.P2pPlaybackEngine

data class PlaybackAccessCheckTicket(val account: String, val epoch: Long, val requestId: Int, val generation: Long)

/** Whether [ticket] is still the activity's latest check for [session]'s account, selection and request. */
internal fun verifyAccountAfterP2pErrorCheckIsCurrent(activity: MainActivity, ticket: PlaybackAccessCheckTicket, session: AppSession): Boolean =
    activity.playbackAccessCheckPolicy.isCurrent(ticket, session.token, runCatching { P2Runtime.selectionIdentity(session.token) }.getOrNull(),
        activity.playbackRequestId)

/** Whether the check of [ticket] still owns the player: same engine, same playback, and current. */
internal fun verifyAccountAfterP2pErrorOwnsPlayer(activity: MainActivity, engine: P2pPlaybackEngine, active: MainActivity.ActivePlayback,
                                                  ticket: PlaybackAccessCheckTicket, session: AppSession): Boolean =
    activity.p2pEngine === engine && activity.activePlayback === active && activity.player != null &&
        verifyAccountAfterP2pErrorCheckIsCurrent(activity, ticket, session)
