/*
 * Receives P2P engine events for one playback request and handles them on the UI thread. Every
 * callback first checks that the engine, player, request id and commercial selection captured at
 * construction are still the activity's current ones, so events from a superseded playback are
 * dropped. Readiness attaches the local stream URL to the player. Errors mark the history as
 * failed, log the protocol, then try TVBUS recovery before falling back to account verification.
 * SDK lifecycle events become small history actions routed through the same staleness check in
 * diagnostic.
 */
package com.zennoza.player.painel

import com.zennoza.player.P2pPlaybackCallback
import com.zennoza.player.P2pPlaybackEngine
import com.zennoza.player.PlaybackProtocol
import org.json.JSONObject
import androidx.media3.exoplayer.ExoPlayer

class PrepareP2pMediaCallback(
    private val activity: MainActivity,
    private val engine: P2pPlaybackEngine,
    private val active: ExoPlayer,
    private val requestId: Int,
    private val selection: CommercialUiSelection,
    private val history: ChannelOpenHistory,
    private val protocol: PlaybackProtocol,
    private val session: AppSession
) : P2pPlaybackCallback {

    /**
     * Status text is discarded; only readiness, errors and SDK events are acted on.
     */
    override fun onStatus(message: String) = Unit

    override fun onReady(localUrl: String) {
        activity.runOnUiThread {
            // The access-check dialog must also be closed, so media is never attached while that
            // dialog is showing.
            if (
                activity.p2pEngine === engine &&
                activity.player === active &&
                requestId == activity.playbackRequestId &&
                activity.activeCommercialSelection(selection) &&
                activity.playbackAccessCheckDialog == null
            ) {
                // Only TVBUS playback marks its runtime ready with the process restarter, and it
                // does so before the media is attached.
                if (protocol == PlaybackProtocol.TVBUS) {
                    TvBusProcessRestarter.markRuntimeReady(activity.applicationContext)
                }
                MainActivity.`prepareP2pMedia$attach`(activity, active, history, localUrl, true)
            }
        }
    }

    override fun onError(message: String) {
        activity.runOnUiThread {
            // Unlike the other callbacks, errors are still handled while the access-check dialog
            // is open.
            if (
                activity.p2pEngine === engine &&
                activity.player === active &&
                requestId == activity.playbackRequestId &&
                activity.activeCommercialSelection(selection)
            ) {
                history.failed()
                DiagnosticLog.record("error", "playback_failed", JSONObject().put("protocol", protocol.name))
                // When TVBUS recovery takes over the failure, account verification is skipped.
                if (protocol == PlaybackProtocol.TVBUS && activity.recoverTvBusIfRequired(session)) {
                    return@runOnUiThread
                }
                activity.verifyAccountAfterP2pError(session, selection, active, engine, requestId, message)
            }
        }
    }

    override fun onSdkStarted(dnsResult: String) {
        diagnostic(SdkStartedAction(history, dnsResult))
    }

    override fun onSdkAcknowledged() {
        diagnostic(SdkAcknowledgedAction(history))
    }

    override fun onSdkPrepared(hasDestination: Boolean) {
        diagnostic(SdkPreparedAction(hasDestination, history))
    }

    override fun onSdkInfo(
        bufferPercent: Long?,
        downloadRate: Long?,
        hlsLastConnectionSeconds: Long?
    ) {
        diagnostic(
            SdkInfoAction(
                history,
                bufferPercent,
                downloadRate,
                hlsLastConnectionSeconds
            )
        )
    }

    // Runs the action on the UI thread only while this playback request is still the current one.
    private fun diagnostic(action: () -> Unit) {
        activity.runOnUiThread {
            if (
                activity.p2pEngine === engine &&
                activity.player === active &&
                requestId == activity.playbackRequestId &&
                activity.activeCommercialSelection(selection) &&
                activity.playbackAccessCheckDialog == null
            ) {
                action()
            }
        }
    }
}
