/*
 * Shows the EPG view briefly after a live channel zap once playback allows it. invoke feeds the
 * shared Ref flags, the pending-request check and frame freshness to transientLiveGuideAction. It
 * then waits, suppresses, or shows the guide and posts its hiding to run 3000 ms later.
 * Suppressing and showing both mark the guide consumed and clear the pending request, so each
 * request is acted on once.
 */
package com.zennoza.player.painel

import android.os.SystemClock
import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import androidx.media3.exoplayer.ExoPlayer
import com.zennoza.player.painel.LivePlayerNavigationKt.transientLiveGuideAction

internal class ShowLiveZapGuideIfReady(
  private val activity: MainActivity,
  private val activePlayer: ExoPlayer,
  private val pendingGuide: LiveZapGuideRequest?,
  private val session: AppSession,
  private val item: CatalogItem,
  private val firstFrameAtMs: Ref.ObjectRef<Long?>,
  private val showLiveGuideAfterZap: Boolean,
  private val transientLiveGuideConsumed: Ref.BooleanRef,
  private val firstFrameRendered: Ref.BooleanRef,
  private val liveGuideContentReady: Ref.BooleanRef,
  private val epg: View,
) : () -> Unit {
  override fun invoke() {
    // Stops if the player was replaced after this callback was built, so a stale zap cannot show
    // the guide.
    if (activity.player !== activePlayer) return
    val now = SystemClock.elapsedRealtime()
    // The request must be the same instance the activity still holds and must match the token,
    // item id, channel group and current time.
    val matchesPendingGuide =
      pendingGuide != null &&
        activity.pendingLiveZapGuide === pendingGuide &&
        pendingGuide.matches(
          session.token,
          item.id,
          activity.liveChannelGroupKey(item.title),
          now,
        )
    // Without a recorded first frame the frame counts as fresh; otherwise it must be at most 5 s old.
    val hasFreshFrame = firstFrameAtMs.element?.let { frameAt ->
      now >= frameAt && now - frameAt <= 5000L
    } ?: true
    when (
      transientLiveGuideAction(
        showLiveGuideAfterZap && matchesPendingGuide,
        transientLiveGuideConsumed.element,
        firstFrameRendered.element,
        liveGuideContentReady.element,
        activity.playerControllerInteractedSinceStart || activity.playerControllerVisible,
        hasFreshFrame,
      )
    ) {
      // WAIT changes no flags, so a later call can decide again.
      TransientLiveGuideAction.WAIT -> Unit
      TransientLiveGuideAction.SUPPRESS -> {
        transientLiveGuideConsumed.element = true
        activity.pendingLiveZapGuide = null
      }
      else -> {
        transientLiveGuideConsumed.element = true
        activity.pendingLiveZapGuide = null
        // Cancels any earlier hide task so it cannot hide this new guide early.
        activity.liveGuideHideTask?.let(activity.playbackHandler::removeCallbacks)
        activity.liveGuideTransientVisible = true
        activity.hideActivePlayerController()
        epg.visibility = View.VISIBLE
        DiagnosticLog.record(
          "info",
          "live_zap_guide_shown",
          JSONObject().put("itemId", item.id.take(80)).put("durationMs", 3000L),
        )
        val hideGuide = Runnable { hideLiveGuide(activity, activePlayer, epg) }
        activity.playbackHandler.postDelayed(hideGuide, 3000L)
        activity.liveGuideHideTask = hideGuide
      }
    }
  }

  companion object {
    @JvmStatic
    fun hideLiveGuide(
      activity: MainActivity,
      activePlayer: ExoPlayer,
      epg: View,
    ) {
      if (activity.player !== activePlayer) return
      activity.liveGuideTransientVisible = false
      // Only the transient flag is cleared while the controller is shown, so the EPG stays
      // visible.
      if (!activity.playerControllerVisible) {
        epg.visibility = View.GONE
      }
      activity.liveGuideHideTask = null
    }
  }
}
