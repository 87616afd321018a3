/*
 * Reacts to Media3 player events for one playback attempt: it logs state, position, format and
 * size changes to DiagnosticLog, keeps the bitrate label current, applies a pending resume seek
 * once the player is ready, and on the first rendered frame records watch history, cancels the
 * startup task and reports a successful start. On errors it reports a startup or runtime failure,
 * tries the sports and live-variant fallbacks, and otherwise shows a retry screen or a toast. The
 * Ref cells are mutable state shared with the code that built the listener, so flags set in one
 * callback are seen by later callbacks and by that owner.
 */
package com.zennoza.player.painel

import android.os.SystemClock
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import com.zennoza.player.painel.PlaybackThroughputKt.playbackThroughputLabel

/**
 * Every argument belongs to a single attempt identified by playbackAttemptId; the Ref parameters
 * can be changed by their owner between callbacks, so they are always read at call time rather
 * than copied.
 */
class PlaybackScreenListener(
    private val throughput: PlaybackThroughput,
    private val bitrate: TextView,
    private val activePlayer: ExoPlayer,
    private val openingHistory: ChannelOpenHistory,
    private val item: CatalogItem,
    private val activity: MainActivity,
    private val pendingResumeMs: Ref.LongRef,
    private val recentRecorded: Ref.BooleanRef,
    private val watchedProfile: AppProfile?,
    private val watchedItem: CatalogItem?,
    private val firstFrameRendered: Ref.BooleanRef,
    private val firstFrameAtMs: Ref.ObjectRef<Long?>,
    private val attachEpisodeMenu: Ref.ObjectRef<(() -> Unit)?>,
    private val showTransientLiveGuide: Ref.ObjectRef<(() -> Unit)?>,
    private val showLiveGuideAfterZap: Boolean,
    private val transientLiveGuideConsumed: Ref.BooleanRef,
    private val session: AppSession,
    private val watchedGeneration: Long,
    private val startupOutcomeReported: Ref.BooleanRef,
    private val playbackAttemptId: String,
    private val requiredQuality: String,
    private val runtimeFailureReported: Ref.BooleanRef,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Every entry into buffering is counted in the open history, including rebuffering after
        // playback has started.
        if (playbackState == Player.STATE_BUFFERING) openingHistory.buffering()
        val buffering = playbackState == Player.STATE_BUFFERING
        // The label is only overwritten when buffering starts; leaving buffering does not change
        // it here.
        if (buffering) bitrate.text = "Carregando..."
        // Kind and id are cut to 16 and 80 characters to keep entries bounded, and negative
        // positions are clamped to 0.
        DiagnosticLog.record("info", "player_state_changed", JSONObject()
            .put("kind", item.kind.take(16))
            .put("itemId", item.id.take(80))
            .put("state", activity.playbackStateName(playbackState))
            .put("positionMs", activePlayer.currentPosition.coerceAtLeast(0L))
            .put("bufferedMs", activePlayer.bufferedPosition.coerceAtLeast(0L))
            .put("playWhenReady", activePlayer.playWhenReady)
            .put("mirroringActive", activity.screenMirroringActive))

        if (playbackState == Player.STATE_READY) {
            val targetMs = pendingResumeMs.element
            if (targetMs > 0) {
                // The target is cleared before seeking so the READY state that follows the seek
                // does not seek again: 90000 seeks once to 1:30, and the next READY sees 0 and
                // skips.
                pendingResumeMs.element = 0L
                DiagnosticLog.record("info", "player_resume_seek", JSONObject()
                    .put("kind", item.kind.take(16))
                    .put("itemId", item.id.take(80))
                    .put("targetMs", targetMs))
                activePlayer.seekTo(targetMs)
            }
            val player = activePlayer
            // The formats belong to the selected tracks and are null when no track of that type is
            // selected; a null becomes JSON null for text fields and 0 for numbers.
            val videoFormat = player.videoFormat
            val audioFormat = player.audioFormat
            DiagnosticLog.record("info", "player_ready", JSONObject()
                .put("kind", item.kind.take(16))
                .put("itemId", item.id.take(80))
                .put("videoMime", videoFormat?.sampleMimeType ?: JSONObject.NULL)
                .put("videoCodecs", videoFormat?.codecs ?: JSONObject.NULL)
                .put("videoWidth", videoFormat?.width ?: 0)
                .put("videoHeight", videoFormat?.height ?: 0)
                .put("videoBitrate", videoFormat?.bitrate ?: 0)
                .put("audioMime", audioFormat?.sampleMimeType ?: JSONObject.NULL)
                .put("audioCodecs", audioFormat?.codecs ?: JSONObject.NULL)
                .put("mirroringActive", activity.screenMirroringActive))
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        DiagnosticLog.record("info", "player_playing_changed", JSONObject()
            .put("kind", item.kind.take(16))
            .put("itemId", item.id.take(80))
            .put("isPlaying", isPlaying)
            .put("positionMs", activePlayer.currentPosition.coerceAtLeast(0L)))
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Only seeks and seek adjustments restart throughput measurement; other discontinuities,
        // such as moving to the next period, keep the current window.
        if (
            reason == Player.DISCONTINUITY_REASON_SEEK ||
            reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT
        ) {
            throughput.reset(SystemClock.elapsedRealtime())
            // The label drops to a zero rate right away, marked as buffering if the player is
            // buffering after the jump.
            bitrate.text = playbackThroughputLabel(
                0L,
                activePlayer.playbackState == Player.STATE_BUFFERING
            )
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // The failure goes into the open history on every error, before any fallback is tried.
        openingHistory.failed()
        // Only codes 2000..2999 produce an outcome report; other codes are just logged. Before the
        // first frame the error counts as a failed startup, after it as a runtime failure, and the
        // reason is "player_" followed by the code name.
        val startupErrorCode = error.errorCode in 2000..2999
        if (startupErrorCode) {
            if (firstFrameRendered.element) {
                reportRuntimeFailureOnce(
                    firstFrameRendered, runtimeFailureReported, item, playbackAttemptId,
                    activity, session, "player_${error.errorCodeName}"
                )
            } else reportStartupOutcomeOnce(
                startupOutcomeReported, item, playbackAttemptId, activity, session,
                false, "player_${error.errorCodeName}"
            )
        }
        DiagnosticLog.error("player_error", error)
        DiagnosticLog.record("error", "player_error_details", JSONObject()
            .put("kind", item.kind.take(16))
            .put("itemId", item.id.take(80))
            .put("errorCode", error.errorCode)
            .put("errorName", error.errorCodeName.take(120))
            .put("positionMs", activePlayer.currentPosition.coerceAtLeast(0L))
            .put("bufferedMs", activePlayer.bufferedPosition.coerceAtLeast(0L))
            .put("mirroringActive", activity.screenMirroringActive))
        // For live items the P2P engine is failed first, then the sports fallback and the live
        // variant fallback are tried in that order; if either returns true, this handler stops
        // without showing any failure.
        if (item.kind == "live") {
            activity.failActiveP2pEngine()
        }
        val sportsChannel = if (item.kind == "live") activity.sportsPlaybackChannelName else null
        if (sportsChannel != null && activity.trySportsPlaybackFallback(
                session, sportsChannel, "player_${error.errorCodeName}", requiredQuality
            )
        ) return
        if (
            item.kind == "live" &&
            activity.tryLiveVariantFallback(session, item, "player_${error.errorCodeName}", requiredQuality)
        ) return
        // The pending zap guide for this channel is cleared only when neither fallback applied.
        if (item.kind == "live") activity.clearPendingLiveZapGuide(item.id)
        bitrate.text = "Falha na reproducao"
        val retry: () -> Unit
        val summary: String
        val detail: String
        // Live and recording items stop the player and get a failure screen with a matching retry
        // action; any other kind, such as vod or series, only shows a long toast and leaves the
        // player as it is.
        when (item.kind) {
            "live" -> {
                activePlayer.stop()
                retry = RetryPlaybackWithQuality(activity, session, item, requiredQuality)
                summary = "Canal indisponivel"
                detail = "O sinal falhou e novas tentativas foram pausadas por alguns segundos."
            }
            "recording" -> {
                activePlayer.stop()
                retry = RetryPlaybackAuto(activity, session, item)
                summary = "Gravacao indisponivel"
                detail = "Nao foi possivel continuar este programa gravado."
            }
            else -> {
                Toast.makeText(activity, "Nao foi possivel reproduzir este conteudo.", Toast.LENGTH_LONG).show()
                return
            }
        }
        activity.showPlaybackFailure(summary, detail, retry)
    }

    override fun onRenderedFirstFrame() {
        openingHistory.firstFrame()
        // History is recorded only for live, vod and series items that have a profile. The flag is
        // set before the task is queued, so a later first-frame event cannot queue a second write,
        // and the network call runs on the activity's executor rather than the callback thread.
        if (!recentRecorded.element && watchedProfile != null && watchedItem != null &&
            watchedItem.kind in listOf("live", "vod", "series")) {
            recentRecorded.element = true
            activity.executor.execute(PlaybackScreenTask(session, watchedProfile, watchedItem, watchedGeneration))
        }
        // The pending startup task is removed from the handler and cleared so it cannot fire after
        // a frame has been shown.
        activity.playbackStartupTask?.let(activity.playbackHandler::removeCallbacks)
        activity.playbackStartupTask = null
        // Only the earliest frame's time is kept; later first-frame events leave firstFrameAtMs
        // unchanged.
        if (!firstFrameRendered.element) firstFrameAtMs.element = SystemClock.elapsedRealtime()
        firstFrameRendered.element = true
        reportStartupOutcomeOnce(
            startupOutcomeReported, item, playbackAttemptId, activity, session, true, "first_frame"
        )
        // Both hooks are read at this moment, so whichever lambdas the owner has stored by then
        // run, and an empty slot is skipped.
        attachEpisodeMenu.element?.invoke()
        showTransientLiveGuide.element?.invoke()
        // The repeat is queued only if the guide has not been consumed at this point; the consumed
        // flag is not checked again when the delay of 5001 ms ends.
        if (showLiveGuideAfterZap && !transientLiveGuideConsumed.element) {
            // Run the transient live guide again after a short delay, if this player is still the active one.
            activity.playbackHandler.postDelayed({
                runFirstFrameGuide(activity, activePlayer, showTransientLiveGuide)
            }, 5001.toLong())
        }
        DiagnosticLog.record("info", "player_first_frame", JSONObject()
            .put("kind", item.kind.take(16))
            .put("itemId", item.id.take(80))
            .put("mirroringActive", activity.screenMirroringActive))
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        DiagnosticLog.record("info", "player_video_size_changed", JSONObject()
            .put("width", videoSize.width)
            .put("height", videoSize.height)
            .put("pixelRatio", videoSize.pixelWidthHeightRatio.toDouble()))
    }

    companion object {
        private fun runFirstFrameGuide(
            activity: MainActivity,
            activePlayer: ExoPlayer,
            showTransientLiveGuide: Ref.ObjectRef<(() -> Unit)?>,
        ) {
            // Identity comparison: once the activity holds a different player instance, the
            // delayed call does nothing.
            if (activity.player === activePlayer) showTransientLiveGuide.element?.invoke()
        }

        fun recordWatchedHistory(
            session: AppSession,
            profile: AppProfile,
            item: CatalogItem,
            generation: Long,
        ) {
            // Any exception from the profile API is logged and caught here, so it does not
            // propagate into the executor.
            try {
                ProfileApiClient().recordWatched(session.token, profile.id, item, generation)
            } catch (error: Exception) {
                DiagnosticLog.error("profile_library_history_failed", error)
            }
        }
    }
}
