/*
 * Shows a short live-channel preview inside a TextureView, muted by default. Binding a live
 * catalog item waits a dwell period, then resolves a source inline or on an executor, checks
 * visibility and memory, and plays it either directly through ExoPlayer or through a P2P engine
 * that reports a local URL for ExoPlayer. Each attempt is stamped with a generation number;
 * release bumps it so late resolver, engine and player callbacks are ignored. Main-thread timers
 * bound the startup time, stalls, visibility and total play time, and window focus or visibility
 * changes pause and re-arm the preview. A companion-level claim lets only one view play at a time.
 */
package com.zennoza.player.painel

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.zennoza.player.AppSession
import com.zennoza.player.DeferredMainCall
import com.zennoza.player.P2pPlaybackCallback
import com.zennoza.player.P2pPlaybackEngine
import com.zennoza.player.P2pPlaybackEngineFactory
import com.zennoza.player.PlaybackProtocol
import com.zennoza.player.isTrustedLocalPlaybackUrl
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import com.zennoza.player.painel.LiveChannelPreviewViewKt.liveChannelPreviewAudioPolicy
import com.zennoza.player.painel.LiveChannelPreviewViewKt.liveChannelPreviewShowsVideo

/**
 * restartTvBus is invoked when prewarmTvBus reports true after a startup timeout, an engine error
 * or a TVBUS start request.
 */
class LiveChannelPreviewView(
  context: Context,
  private val restartTvBus: () -> Unit = {}
) : TextureView(context) {
  // When executor is null, resolve runs synchronously on the main thread inside beginResolution.
  data class Binding(val executor: Executor?, val resolve: () -> LiveChannelPreviewSource)

  // Called on the main thread only when previewVisible flips: true once the video is shown, false
  // when the cover returns.
  var onPlayingChanged: ((Boolean) -> Unit)? = null
  private val ui = Handler(Looper.getMainLooper())
  private var binding: Binding? = null
  private var engine: P2pPlaybackEngine? = null
  private var player: ExoPlayer? = null
  private var videoSize: VideoSize? = null
  // Cancelled with interruption on release; only the task whose identity matches clears this
  // field.
  private var resolutionTask: FutureTask<Unit>? = null
  private var activeTransport: LivePreviewTransport? = null
  private var activeSource: LiveChannelPreviewSource? = null
  // Set once per start cycle in beginResolution and reset by every release, so one bind resolves
  // at most once per arming.
  private var attempted = false
  private var firstFrameRendered = false
  private var previewVisible = false

  // Bumped on every release; posted work compares against it to drop stale results.
  private val generation = AtomicInteger()
  // Reused by every visibleEnough check.
  private val visibleBounds = Rect()
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
  private val stallGuard = LiveChannelPreviewStallGuard(STALL_TIMEOUT_MS)
  private val startGuard = LiveChannelPreviewStartGuard()

  // Volatile because setMuted may be called off the main thread; the stored default is muted.
  @Volatile
  private var muted = preferences.getBoolean(PREFERENCE_MUTED, true)

  // Runs FOCUS_DWELL_MS after scheduleResolution, so a view that stays focused only briefly never
  // starts resolving.
  private val startTask = PreviewActionRunnable(this, 0)
  // The source is read before fail, because fail releases the view and clears activeSource.
  private val startupTimeoutTask = Runnable {
    val source = activeSource
    fail("startup_timeout")
    if (source?.protocol == PlaybackProtocol.TVBUS &&
      P2pPlaybackEngineFactory.INSTANCE.prewarmTvBus(context.applicationContext, source.session)) restartTvBus()
  }
  // Posted at the first frame; the release clears the binding, so the preview stays off until bind
  // is called again.
  private val playbackLimitTask = PreviewActionRunnable(this, 1)
  // Treats leaving the buffering state, or buffering before any frame, as recovery; otherwise it
  // fails once the guard has expired or reposts itself for the remaining time, at least 1 ms.
  private val stallTimeoutTask = object : Runnable {
    override fun run() {
      val activePlayer = player ?: return
      if (activePlayer.playbackState != Player.STATE_BUFFERING ||
        !firstFrameRendered) {
        stallGuard.recovered()
        return
      }
      val now = SystemClock.uptimeMillis()
      if (stallGuard.expired(now)) {
        fail("playback_stalled")
        return
      }
      stallGuard.remainingMs(now)?.let {
        ui.postDelayed(this, it.coerceAtLeast(1L))
      }
    }
  }
  // Polls every VISIBILITY_CHECK_MS while a binding exists and releases the view once less than a
  // quarter of it is visible; it is removed on every release.
  private val visibilityWatchTask = object : Runnable {
    override fun run() {
      if (binding == null) return
      if (!visibleEnough()) {
        releaseOnMain(true, reason = "not_visible")
        return
      }
      ui.postDelayed(this, VISIBILITY_CHECK_MS)
    }
  }

  // Starts transparent so whatever sits behind the view shows until video is ready; the view never
  // takes focus, clicks or accessibility.
  init {
    alpha = 0f
    isOpaque = false
    isFocusable = false
    isClickable = false
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    keepScreenOn = false
  }

  // Wraps a fixed session and address with no executor, so resolution happens inline.
  fun bind(item: CatalogItem, session: AppSession, address: String) {
    bindOnMain(item, null) {
      LiveChannelPreviewSource(session, address)
    }
  }

  fun bind(item: CatalogItem, executor: Executor, resolve: () -> LiveChannelPreviewSource) {
    bindOnMain(item, executor, resolve)
  }

  // Buffering while the cover is shown (alpha 0) counts as not playing.
  fun isPreviewPlaying() = player?.isPlaying == true && alpha > 0f

  fun isMuted() = muted

  // Persists the value immediately from any thread; the player and the log are updated on the main
  // thread. It returns the value it was given.
  fun setMuted(value: Boolean): Boolean {
    muted = value
    preferences.edit().putBoolean(PREFERENCE_MUTED, value).apply()
    val changed = {
      // Skip if a later call already changed the preference again.
      if (muted == value) {
        player?.let(::applyAudioPreference)
        if (binding != null) {
          record("live_preview_audio_changed", if (value) "muted" else "audible", activeProtocol())
        }
      }
    }
    if (Looper.myLooper() == Looper.getMainLooper()) changed() else ui.post(changed)
    return value
  }

  fun toggleSound() = setMuted(!muted)

  // On the main thread it releases playback but keeps the binding and the claim, so rearmPreview
  // can restart it. Off the main thread it bumps the generation at once so in-flight results drop,
  // and the posted release runs only if nothing bumped it again meanwhile.
  fun pausePreview(reason: String = "paused") {
    if (Looper.myLooper() == Looper.getMainLooper()) releaseOnMain(false, true, false, reason)
    else {
      val token = generation.incrementAndGet()
      ui.post(PreviewRunnable(this, token, reason, 1))
    }
  }

  fun rearmPreview(reason: String = "focus_return") {
    if (Looper.myLooper() == Looper.getMainLooper()) rearmPreviewIfAttached(reason)
    else ui.post { rearmPreviewIfAttached(reason) }
  }

  // Full release: the binding and the claim are dropped, so only a new bind restarts playback.
  fun releasePreview(reason: String = "released") {
    if (Looper.myLooper() == Looper.getMainLooper()) releaseOnMain(true, true, true, reason)
    else {
      val token = generation.incrementAndGet()
      ui.post(PreviewRunnable(this, token, reason, 0))
    }
  }

  // Any previous preview is released first, and non-live items leave the view unbound. muted is
  // reread because another view may have changed the shared preference, and claim stops any other
  // view's preview.
  private fun bindOnMain(item: CatalogItem, executor: Executor?, resolve: () -> LiveChannelPreviewSource) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      ui.post { bindOnMain(item, executor, resolve) }
      return
    }
    releaseOnMain(true, reason = "rebind")
    if (item.kind != "live") {
      record("live_preview_skipped", "not_live", null)
      return
    }
    muted = preferences.getBoolean(PREFERENCE_MUTED, true)
    binding = Binding(executor, resolve)
    attempted = false
    claim(this)
    scheduleResolution("bound")
  }

  // A bind or release on the main thread after the post bumps the generation, so this stale
  // request leaves the newer state alone.
  private fun releasePreviewIfCurrent(token: Int, clearBinding: Boolean, reason: String) {
    if (token == generation.get()) releaseOnMain(clearBinding, false, clearBinding, reason)
  }

  // Re-arms only while the view is attached and its window is visible and focused.
  private fun rearmPreviewIfAttached(reason: String) {
    if (isAttachedToWindow && windowVisibility == View.VISIBLE && hasWindowFocus()) {
      scheduleResolution(reason)
    }
  }

  // startGuard.request gets three facts: whether a binding exists, whether a player or engine is
  // active, and whether an attempt was made. The method returns whether a start was posted.
  private fun scheduleResolution(reason: String): Boolean {
    if (!startGuard.request(binding != null, player != null || engine != null, attempted)) return false
    claim(this)
    ui.postDelayed(startTask, FOCUS_DWELL_MS)
    if (reason != "bound") record("live_preview_rearmed", reason, activeProtocol())
    return true
  }

  // The generation is captured before resolving; any release in between makes handleResolved drop
  // the result.
  private fun beginResolution() {
    val current = binding ?: return
    if (attempted) return
    attempted = true
    if (!visibleEnough()) {
      record("live_preview_skipped", "not_visible", null)
      releaseOnMain(true, reason = "not_visible")
      return
    }
    if (!deviceAllowed()) {
      record("live_preview_skipped", "low_memory", null)
      releaseOnMain(true, reason = "low_memory")
      return
    }
    val token = generation.get()
    val executor = current.executor
    if (executor == null) {
      // runCatching turns an exception thrown by resolve into the "resolve_failed" path.
      val result = runCatching(current.resolve)
      handleResolved(token, result.getOrNull(), result.isFailure)
      return
    }
    try {
      // lateinit lets the task's own body compare itself with resolutionTask by identity.
      lateinit var future: FutureTask<Unit>
      future = FutureTask<Unit> {
        val result = runCatching(current.resolve)
        // cancel(true) interrupts the worker, so a cancelled task posts nothing; handleResolved
        // still checks the token.
        if (!Thread.currentThread().isInterrupted) ui.post {
          if (resolutionTask === future) resolutionTask = null
          handleResolved(token, result.getOrNull(), result.isFailure)
        }
      }
      resolutionTask = future
      executor.execute(future)
    } catch (e: RuntimeException) {
      resolutionTask = null
      fail("resolver_rejected")
    }
  }

  // Checks in order: current generation and binding, visibility, resolver failure, source
  // inspection, then memory.
  private fun handleResolved(token: Int, source: LiveChannelPreviewSource?, failed: Boolean) {
    if (token != generation.get() || binding == null) return
    if (!visibleEnough()) {
      releaseOnMain(true, reason = "not_visible")
      return
    }
    if (failed || source == null) {
      fail("resolve_failed")
      return
    }
    // A source plays only if the decision is accepted and names a transport.
    val decision = inspectLivePreviewSource(source.address, source.protocol)
    val allowedTransport = decision.transport
    if (!decision.accepted || allowedTransport == null) {
      fail("invalid_source", source.protocol)
      return
    } else if (!deviceAllowed()) {
      record("live_preview_skipped", "low_memory", source.protocol)
      releaseOnMain(true, reason = "low_memory")
    } else {
      activeTransport = allowedTransport
      activeSource = source
      // Visibility polling starts only once playback is actually being started.
      ui.post(visibilityWatchTask)
      record("live_preview_started", "requested", source.protocol)
      when (source.protocol) {
        PlaybackProtocol.DIRECT -> attachPlayer(token, source.address, source.protocol)
        PlaybackProtocol.TVCAR, PlaybackProtocol.TVBUS -> startP2p(token, source)
        PlaybackProtocol.UNSUPPORTED -> fail("invalid_source", source.protocol)
      }
    }
  }

  // The player != null guard stops a second player being created for the same attempt.
  @SuppressLint("UnsafeOptInUsageError")
  private fun attachPlayer(token: Int, address: String, protocol: PlaybackProtocol) {
    if (token != generation.get() || binding == null || player != null || !visibleEnough()) return
    try {
      // Redirects that switch protocol are refused, connect and read time out after 8 s, and
      // responses are requested unencoded on non-persistent connections.
      val httpFactory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(false)
        .setConnectTimeoutMs(8_000)
        .setReadTimeoutMs(8_000)
        .setDefaultRequestProperties(
          mapOf(
            "Accept-Encoding" to "identity",
            "Connection" to "close"
          )
        )
      val sourceFactory = DefaultMediaSourceFactory(httpFactory)
        .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(TRANSIENT_RETRY_COUNT))
      // Min buffer 1 s, max 5 s, 0.5 s to start playing and 1 s to resume after a rebuffer.
      val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(1_000, 5_000, 500, 1_000)
        .build()
      val renderers = DefaultRenderersFactory(context)
        .setEnableDecoderFallback(true)
      val activePlayer = ExoPlayer.Builder(context, renderers)
        .setMediaSourceFactory(sourceFactory)
        .setLoadControl(loadControl)
        .build()
      player = activePlayer
      // Reread so a change made by another view since bind is applied to the new player.
      muted = preferences.getBoolean(PREFERENCE_MUTED, true)
      applyAudioPreference(activePlayer)
      activePlayer.repeatMode = Player.REPEAT_MODE_OFF
      activePlayer.setVideoTextureView(this)
      activePlayer.addListener(object : Player.Listener {
        override fun onVideoSizeChanged(size: VideoSize) {
          // Every callback checks identity because a released player's events can still arrive.
          if (player !== activePlayer) return
          videoSize = size
          updateCrop()
        }

        override fun onRenderedFirstFrame() {
          // Handled once per attempt: it cancels the startup timeout and starts the
          // PLAYBACK_LIMIT_MS clock.
          if (token != generation.get() || player !== activePlayer || firstFrameRendered) return
          firstFrameRendered = true
          ui.removeCallbacks(startupTimeoutTask)
          record("live_preview_ready", "first_frame", protocol)
          ui.postDelayed(playbackLimitTask, PLAYBACK_LIMIT_MS)
          if (activePlayer.playbackState == Player.STATE_BUFFERING) beginStallWatch(protocol)
          else updatePlaybackVisibility(activePlayer, protocol)
        }

        override fun onPlaybackStateChanged(state: Int) {
          if (player !== activePlayer) return
          when (state) {
            Player.STATE_BUFFERING -> beginStallWatch(protocol)
            Player.STATE_READY -> {
              clearStallWatch()
              updatePlaybackVisibility(activePlayer, protocol)
            }
            // An ended live stream releases the view like a failure-free stop.
            Player.STATE_ENDED -> releaseOnMain(true, reason = "ended")
          }
        }

        override fun onPlayerError(error: PlaybackException) {
          if (player === activePlayer) fail("player_error", protocol)
        }
      })
      // On the P2P path the timeout was already posted in startP2p; removing and reposting
      // restarts the 12 s window from player creation.
      ui.removeCallbacks(startupTimeoutTask)
      ui.postDelayed(startupTimeoutTask, STARTUP_TIMEOUT_MS)
      activePlayer.setMediaItem(MediaItem.fromUri(address))
      activePlayer.prepare()
      activePlayer.playWhenReady = true
    } catch (e: RuntimeException) {
      fail("player_exception", protocol)
    }
  }

  // liveChannelPreviewAudioPolicy(muted) supplies the volume and whether audio focus and
  // becoming-noisy events are handled.
  private fun applyAudioPreference(target: ExoPlayer) {
    val policy = liveChannelPreviewAudioPolicy(muted)
    target.volume = policy.volume
    target.setAudioAttributes(
      AudioAttributes.Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .setUsage(C.USAGE_MEDIA)
        .build(),
      policy.handleAudioFocus
    )
    target.setHandleAudioBecomingNoisy(policy.handleAudioBecomingNoisy)
  }

  // For TVBUS, a true prewarm result fails this attempt and restarts the runtime instead of
  // creating an engine.
  private fun startP2p(token: Int, source: LiveChannelPreviewSource) {
    if (source.protocol == PlaybackProtocol.TVBUS &&
      P2pPlaybackEngineFactory.INSTANCE.prewarmTvBus(context.applicationContext, source.session)) {
      fail("runtime_restart", source.protocol)
      restartTvBus()
      return
    }
    val instance = P2pPlaybackEngineFactory.INSTANCE.create(source.protocol, context.applicationContext)
    if (instance == null) {
      fail("sdk_unavailable", source.protocol)
      return
    }
    engine = instance
    // The timeout covers the engine's start until attachPlayer reposts it.
    ui.postDelayed(startupTimeoutTask, STARTUP_TIMEOUT_MS)
    try {
      instance.start(source.address, source.session, object : P2pPlaybackCallback {
        @SuppressLint("UnsafeOptInUsageError")
        override fun onReady(localUrl: String) {
          // Engine callbacks may come from any thread, so work is posted to the main thread.
          ui.post(DeferredMainCall(token, this@LiveChannelPreviewView, instance, localUrl, source, 3))
        }

        override fun onError(message: String) {
          ui.post {
            if (token == generation.get() && engine === instance && binding != null) {
              fail("sdk_error", source.protocol)
              if (source.protocol == PlaybackProtocol.TVBUS &&
                P2pPlaybackEngineFactory.INSTANCE.prewarmTvBus(context.applicationContext, source.session)) restartTvBus()
            }
          }
        }

        // Status messages are ignored.
        override fun onStatus(message: String) = Unit
      })
    } catch (e: RuntimeException) {
      fail("sdk_exception", source.protocol)
    }
  }

  /** On the main thread: the engine's [localUrl] plays once rechecked against [token], engine identity and binding. */
  fun attachEngine(token: Int, instance: P2pPlaybackEngine, localUrl: String, source: LiveChannelPreviewSource) {
    if (token != generation.get() || engine !== instance || binding == null) return
    if (!isTrustedLocalPlaybackUrl(localUrl)) {
      fail("untrusted_loopback", source.protocol)
      return
    }
    // Only TVBUS marks its runtime ready before the player attaches.
    if (source.protocol == PlaybackProtocol.TVBUS) TvBusProcessRestarter.markRuntimeReady(context.applicationContext)
    attachPlayer(token, localUrl, source.protocol)
  }

  // The default protocol is evaluated before the release clears activeTransport, so the failure
  // log keeps it.
  private fun fail(reason: String, protocol: PlaybackProtocol? = activeProtocol()) {
    record("live_preview_failed", reason, protocol)
    // engine.fail errors are swallowed; the release below also releases the engine.
    runCatching { engine?.fail() }
    releaseOnMain(true, reason = "failed_$reason")
  }

  // Tears down player and engine; optionally drops the binding, bumps the generation and gives up the claim.
  private fun releaseOnMain(
    clearBinding: Boolean,
    incrementGeneration: Boolean = true,
    releaseClaim: Boolean = clearBinding,
    reason: String
  ) {
    // Logs a stop only when something was bound, active or attempted, so repeated releases of an
    // idle view stay silent.
    if (binding != null || player != null || engine != null || attempted) record("live_preview_stopped", reason, activeProtocol())
    if (incrementGeneration) generation.incrementAndGet()
    ui.removeCallbacks(startTask)
    startGuard.cancel()
    // Interrupting the worker stops the resolver task from posting its result.
    resolutionTask?.cancel(true)
    resolutionTask = null
    ui.removeCallbacks(startupTimeoutTask)
    ui.removeCallbacks(playbackLimitTask)
    clearStallWatch()
    ui.removeCallbacks(visibilityWatchTask)
    val oldPlayer = player
    // The field is cleared before release so callbacks fired during release fail the player !==
    // activePlayer check.
    player = null
    oldPlayer?.let {
      runCatching {
        it.clearVideoTextureView(this)
      }
      runCatching { it.release() }
    }
    val oldEngine = engine
    engine = null
    oldEngine?.let { runCatching { it.release() } }
    videoSize = null
    activeTransport = null
    activeSource = null
    // Resetting these lets the next rearm run a fresh resolution and wait for a new first frame.
    attempted = false
    firstFrameRendered = false
    showCover()
    if (clearBinding) binding = null
    // The claim is given up only when requested, so a paused view keeps its claim for lifecycle
    // pause and rearm calls.
    if (releaseClaim) clearClaim(this)
  }

  // The visible rectangle must cover at least a quarter of the view's area. Example: a 400×300
  // view needs 30,000 px², so a 200×150 visible part just passes. Long arithmetic avoids Int
  // overflow.
  private fun visibleEnough(): Boolean = isAttachedToWindow && isShown &&
    hasWindowFocus() &&
    windowVisibility == View.VISIBLE &&
    width > 0 &&
    height > 0 &&
    getGlobalVisibleRect(visibleBounds) &&
    visibleBounds.width().toLong() * visibleBounds.height().toLong() >= (
      width.toLong() * height.toLong()
    ) / 4L

  // Refuses low-RAM devices and low-memory moments; any exception counts as not allowed.
  private fun deviceAllowed(): Boolean = runCatching {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memory = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
    !manager.isLowRamDevice && !memory.lowMemory
  }.getOrDefault(false)

  // The crop depends on the view size, so it is recomputed on resize.
  override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)
    updateCrop()
  }

  // Detaching does a full release, dropping the binding and the claim.
  override fun onDetachedFromWindow() {
    releasePreview("detached")
    super.onDetachedFromWindow()
  }

  // A hidden window pauses and keeps the binding; becoming visible re-arms if focus also holds.
  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility == View.VISIBLE) rearmPreview("window_visible")
    else pausePreview("window_hidden")
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (hasWindowFocus) rearmPreview("window_focus_return")
    else pausePreview("window_focus_lost")
  }

  // Scales the texture so the video fills the view (center crop).
  private fun updateCrop() {
    val size = videoSize ?: return
    if (width <= 0 || height <= 0 || size.width <= 0 || size.height <= 0) return
    // Example: 1920×1080 video with square pixels gives 1.778; in a 400×400 view the scale is x
    // 1.778, y max(1, 0.5625) = 1 about the centre, so the sides are cropped.
    val videoRatio = size.width * size.pixelWidthHeightRatio / size.height
    val viewRatio = width.toFloat() / height.toFloat()
    val matrix = Matrix()
    matrix.setScale(
      max(1f, videoRatio / viewRatio),
      max(1f, viewRatio / videoRatio),
      width / 2f,
      height / 2f
    )
    setTransform(matrix)
  }

  // Stops the pending stall check and resets the guard.
  private fun clearStallWatch() {
    ui.removeCallbacks(stallTimeoutTask)
    stallGuard.recovered()
  }

  // Stalls are watched only after a first frame; until then the startup timeout applies. The cover
  // is shown while buffering, and a stall check is posted only when stallGuard.begin returns a
  // deadline.
  private fun beginStallWatch(protocol: PlaybackProtocol?) {
    if (!firstFrameRendered) return
    showCover()
    val now = SystemClock.uptimeMillis()
    val deadline = stallGuard.begin(true, now) ?: return
    ui.removeCallbacks(stallTimeoutTask)
    ui.postDelayed(stallTimeoutTask, (deadline - now).coerceAtLeast(1L))
    record("live_preview_buffering", "post_first_frame", protocol)
  }

  // liveChannelPreviewShowsVideo decides from the first-frame and ready flags; the visible
  // callback and log fire only on the hidden-to-shown transition.
  private fun updatePlaybackVisibility(target: ExoPlayer, protocol: PlaybackProtocol?) {
    if (player !== target) return
    if (liveChannelPreviewShowsVideo(firstFrameRendered, target.playbackState == Player.STATE_READY)) {
      clearStallWatch()
      alpha = 1f
      if (!previewVisible) {
        previewVisible = true
        onPlayingChanged?.invoke(true)
        record("live_preview_visible", "ready", protocol)
      }
    } else showCover()
  }

  // Hides the video and reports false only if it was visible.
  private fun showCover() {
    alpha = 0f
    if (previewVisible) {
      previewVisible = false
      onPlayingChanged?.invoke(false)
    }
  }

  // Null before a source is accepted and after any release.
  private fun activeProtocol(): PlaybackProtocol? = when (activeTransport) {
    LivePreviewTransport.DIRECT_HTTPS -> PlaybackProtocol.DIRECT
    LivePreviewTransport.TVCAR -> PlaybackProtocol.TVCAR
    LivePreviewTransport.TVBUS -> PlaybackProtocol.TVBUS
    null -> null
  }

  // The reason is cut to 40 characters; player state, position and buffer are added when a player
  // exists, and only failures are logged as warnings.
  private fun record(event: String, reason: String, protocol: PlaybackProtocol?) {
    val payload = JSONObject().put("reason", reason.take(40))
    protocol?.let { payload.put("protocol", it.name) }
    player?.let {
      payload.put("state", it.playbackState)
        .put("positionMs", it.currentPosition.coerceAtLeast(0L))
        .put("bufferedMs", it.bufferedPosition.coerceAtLeast(0L))
    }
    payload.put("firstFrame", firstFrameRendered).put("muted", muted)
    DiagnosticLog.record(if (event == "live_preview_failed") "warn" else "info", event, payload)
  }

  companion object {
    /** PreviewActionRunnable's tasks: the start after the focus dwell, and the end of the play time. */
    @JvmStatic
    fun runStartTask(view: LiveChannelPreviewView) {
      view.startGuard.started()
      view.beginResolution()
    }

    @JvmStatic
    fun runPlaybackLimit(view: LiveChannelPreviewView) = view.releaseOnMain(true, reason = "duration_limit")

    /** PreviewRunnable's releases posted from another thread: a full release, or a pause that keeps the binding. */
    @JvmStatic
    fun releasePreviewIfCurrent(view: LiveChannelPreviewView, token: Int, reason: String) = view.releasePreviewIfCurrent(token, true, reason)

    @JvmStatic
    fun pausePreviewIfCurrent(view: LiveChannelPreviewView, token: Int, reason: String) = view.releasePreviewIfCurrent(token, false, reason)

    private const val PREFERENCES_NAME = "p2play_live_channel_preview_v1"
    private const val PREFERENCE_MUTED = "muted"
    /**
     * Dwell before starting, startup limit, total play time, stall limit and visibility poll
     * interval, all in milliseconds.
     */
    const val FOCUS_DWELL_MS = 1_000L
    const val STARTUP_TIMEOUT_MS = 12_000L
    const val PLAYBACK_LIMIT_MS = 15_000L
    const val STALL_TIMEOUT_MS = 8_000L
    const val VISIBILITY_CHECK_MS = 250L
    const val TRANSIENT_RETRY_COUNT = 2

    // Only one preview plays at a time; claiming releases the previous holder.
    private var claimed: WeakReference<LiveChannelPreviewView>? = null

    /**
     * Synchronized because lifecycle calls may come from other threads. The previous holder's
     * releasePreview calls clearClaim under this same re-entrant lock.
     */
    @Synchronized private fun claim(view: LiveChannelPreviewView) {
      val previous = claimed?.get()
      if (previous !== view) previous?.releasePreview()
      claimed = WeakReference(view)
    }

    /**
     * Clears only when this view holds the claim, so a stale view cannot drop another's claim.
     */
    @Synchronized private fun clearClaim(view: LiveChannelPreviewView) {
      if (claimed?.get() === view) claimed = null
    }

    /**
     * Forwards the activity lifecycle to whichever view holds the claim, if its weak reference is
     * still alive.
     */
    @Synchronized
    internal fun pauseActivePreview() {
      claimed?.get()?.pausePreview("activity_paused")
    }

    @Synchronized
    internal fun rearmActivePreview() {
      claimed?.get()?.rearmPreview("activity_resumed")
    }

    @Synchronized
    internal fun releaseActivePreview() {
      claimed?.get()?.releasePreview("external_release")
    }
  }
}
