/*
 * Handles a P2P playback error by checking whether the account has expired or the failure was
 * something else. Off the UI thread it refreshes the content session for the current selection. On
 * the UI thread it either releases the player and reports the outcome, or, if this check no longer
 * owns the player, closes only its own waiting dialog and reconciles the catalog. Staleness is
 * checked both before and after the blocking lookup.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import com.zennoza.player.P2pPlaybackEngine
import org.json.JSONObject
import com.zennoza.player.painel.PlaybackAccountAccessPolicyKt.isConfirmedAccountExpiration

internal class VerifyAccountAfterP2pError(
    private val activity: MainActivity,
    private val ticket: PlaybackAccessCheckTicket,
    private val session: AppSession,
    private val selection: CommercialUiSelection,
    private val waiting: AlertDialog,
    private val originalMessage: String,
    private val engine: P2pPlaybackEngine,
    private val active: MainActivity.ActivePlayback
) : () -> Unit {
    override fun invoke() {
        // Skips all work, including the UI step, when a newer check has replaced this ticket.
        if (!verifyAccountAfterP2pErrorCheckIsCurrent(activity, ticket, session)) {
            return
        }
        // Any exception from the lookup or the refresh is captured here instead of thrown, and is
        // examined later on the UI thread.
        val result = runCatching {
            val current = P2Runtime.requireSelection(session.token, selection.epoch)
            // Stop without touching the UI once a newer check has taken over.
            if (!verifyAccountAfterP2pErrorCheckIsCurrent(activity, ticket, session)) {
                // Because runCatching is inline, this returns from invoke itself, so no UI
                // callback is ever posted.
                return
            }
            P2Runtime.refreshContentSession(session.token, current.service.token)
        }
        // Null means the refresh succeeded; a non-null error counts as expiry only if
        // isConfirmedAccountExpiration accepts it.
        val expiry = result.exceptionOrNull()

        activity.runOnUiThread {
            if (!verifyAccountAfterP2pErrorOwnsPlayer(activity, engine, active, ticket, session)) {
                // Dismisses the waiting dialog only if it is still the one this check opened, so a
                // newer check's dialog stays up.
                if (activity.playbackAccessCheckDialog === waiting) activity.cancelPlaybackAccessCheck()
                if (activity.activeCommercialSelection(selection)) {
                    activity.reconcileCatalogUi(session)
                }
                return@runOnUiThread
            }
            activity.releasePlayer(false)
            activity.showHome(session)
            if (isConfirmedAccountExpiration(expiry)) {
                activity.confirmedPlaybackExpiry.record(expiry, session.token, selection.epoch)
                DiagnosticLog.record(
                    "info",
                    "playback_failed",
                    JSONObject()
                        .put("code", 303)
                        .put("reason", "account_expired")
                        .put("providerBusinessCode", true)
                )
                activity.showExpiredAccountDialog(session)
            } else {
                // Only a successful refresh clears the recorded expiry for this token and epoch;
                // unconfirmed errors leave it untouched.
                if (expiry == null) {
                    activity.confirmedPlaybackExpiry.clear(session.token, selection.epoch)
                }
                // The retry action re-resolves the selected item only if the same commercial
                // selection is still active.
                activity.showPlaybackFailure("Nao foi possivel abrir", originalMessage, {
                    if (activity.activeCommercialSelection(selection)) {
                        activity.resolveSelectedItem(
                            session,
                            activity.playbackTracksForSelectedItem(),
                            selection
                        )
                    }
                })
            }
        }
    }
}
