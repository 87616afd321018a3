/*
 * Plays a short trailer preview for a catalog item inside a TextureView, but only after a delay
 * and only while the view is mostly on screen, focused and the device checks pass. bind calls
 * scheduleIfAllowed, which posts startTask on the main-thread handler. startTask checks the
 * source, visibility, cooldown and device state, then builds the player and starts the watch loop.
 * Every stop path ends in releasePreview, which cancels both runnables, drops the player and
 * reports through onPreviewChanged. Only stopForProblem puts the URL into retry cooldown; plain
 * skips and hides do not.
 */
package com.zennoza.player.painel

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.TextureView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.MediaItem
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.DefaultLoadControl
import java.lang.ref.WeakReference
import kotlin.math.max

class HeroTrailerView constructor(context: Context) : TextureView(context) {
    /**
     * Called with (previewActive, muted); the first value is true only from the first rendered
     * frame, and false from every skip, cooldown and release.
     */
    var onPreviewChanged: ((Boolean, Boolean) -> Unit)? = null

    private val ui = Handler(Looper.getMainLooper())
    private val timing = HeroTrailerTiming()
    private val deviceCheckSchedule = HeroTrailerDeviceCheckSchedule()
    private val retryCooldown = HeroTrailerCooldown()
    private var source: HeroTrailerRef? = null
    private var kind: String = ""
    /**
     * Holds heroTrailerIdentity of the last bound item, so bind can tell a rebind of the same item
     * from a new one.
     */
    private var binding = ""
    private var preview: ExoPlayer? = null
    private var videoSize: VideoSize? = null
    /**
     * The muted flag lives here so it is shared across views; startTask reads it again so a toggle
     * made in another view carries over.
     */
    private val preferences = context.getSharedPreferences("p2play_hero_trailer_v1", Context.MODE_PRIVATE)
    private val television by lazy {
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }
    /**
     * True only in TV mode on an Amazon manufacturer or an AFT model; it raises the startup
     * timeout from 5 s to 8 s and is passed to the trim, decoder and block checks.
     */
    private val fireTvCompatibility by lazy {
        television &&
            (Build.MANUFACTURER.equals("Amazon", ignoreCase = true) ||
                Build.MODEL.startsWith("AFT", ignoreCase = true))
    }
    private var muted = preferences.getBoolean("muted", false)
    private val visibleBounds = Rect()
    private var memoryCallbacksRegistered = false
    /**
     * URL whose cooldown skip was already logged, so repeated binds of a URL in cooldown log it
     * once; it is cleared when scheduling goes ahead or a problem stop occurs.
     */
    private var cooldownSkipReportedFor: String? = null
    /**
     * Registered on the application context only while a player exists. UI_HIDDEN releases with no
     * cooldown, while low memory and the trim levels chosen by heroTrailerShouldStopForTrim go
     * through stopForProblem and so start a cooldown.
     */
    private val memoryCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            when {
                level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> releasePreview(HeroTrailerReason.HIDDEN)
                heroTrailerShouldStopForTrim(fireTvCompatibility, level) -> stopForProblem(HeroTrailerReason.INSUFFICIENT_MEMORY)
            }
        }

        override fun onLowMemory() {
            stopForProblem(HeroTrailerReason.INSUFFICIENT_MEMORY)
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
        }
    }
    private val startTask = object : Runnable {
        override fun run() {
            val currentTime = SystemClock.uptimeMillis()
            val ref = safeHeroTrailer(source, kind)
            if (ref == null) {
                skipPending(HeroTrailerReason.INVALID_SOURCE)
                return
            }
            // If the start is not yet due, this returns without finishing the timing or reposting.
            if (!timing.startDue(currentTime)) return
            // The first failing check wins, in the order visibility, cooldown, device state;
            // skipPending then finishes the timing without adding a cooldown.
            val launchBlock = when {
                !visibleEnough() -> HeroTrailerReason.NOT_VISIBLE
                retryCooldown.blocked(ref.url, currentTime) -> HeroTrailerReason.COOLDOWN
                else -> deviceBlockReason()
            }
            if (launchBlock != null) {
                skipPending(launchBlock)
                return
            }
            try {
                // Another view's preview is released before this view claims activePreview, so
                // starting here stops the one that was playing before.
                activePreview?.get()?.takeIf { it !== this@HeroTrailerView }?.releasePreview(HeroTrailerReason.HIDDEN)
                activePreview = WeakReference(this@HeroTrailerView)
                val dataBudget = HeroTrailerByteBudget()
                // kind is copied so a later bind cannot change the kind seen by data sources the
                // factory creates; all of them share one dataBudget for this start.
                val sourceKind = kind
                val sourceFactory = DefaultMediaSourceFactory { HeroTrailerDataSource(ref, sourceKind, dataBudget) }
                sourceFactory.setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(0))
                val renderers = DefaultRenderersFactory(context).apply {
                    setEnableDecoderFallback(false)
                    setMediaCodecSelector { mime, requiresSecureDecoder, requiresTunnelingDecoder ->
                        // Video may only use the vetted H.264 decoders; other media types use the default lookup.
                        if (mime.startsWith("video/")) {
                            if (mime == "video/avc" && !requiresSecureDecoder && !requiresTunnelingDecoder) {
                                hardwareDecoders
                            } else {
                                emptyList()
                            }
                        } else {
                            MediaCodecUtil.getDecoderInfos(mime, requiresSecureDecoder, requiresTunnelingDecoder)
                        }
                    }
                }
                val factory = ExoPlayer.Builder(context, renderers).apply {
                    setMediaSourceFactory(sourceFactory)
                    setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(1_000, 4_000, 500, 500).setTargetBufferBytes(2_097_152).setPrioritizeTimeOverSizeThresholds(false).build())
                }
                // built is declared before the player exists so the listener can compare it with
                // preview; callbacks from a player that has since been released or replaced are
                // then ignored.
                var built: ExoPlayer? = null
                built = factory.build().apply {
                    preview = this
                    context.applicationContext.registerComponentCallbacks(memoryCallbacks)
                    // This flag makes releasePreview unregister the callbacks only when they were
                    // registered.
                    memoryCallbacksRegistered = true
                    timing.prepared(SystemClock.uptimeMillis())
                    deviceCheckSchedule.reset()
                    deviceCheckSchedule.due(SystemClock.uptimeMillis())
                    muted = preferences.getBoolean("muted", false)
                    applyAudioPreference(this)
                    setHandleAudioBecomingNoisy(true)
                    setRepeatMode(Player.REPEAT_MODE_OFF)
                    setVideoTextureView(this@HeroTrailerView)
                    addListener(object : Player.Listener {
                        override fun onVideoSizeChanged(updatedVideoSize: VideoSize) {
                            // Once the video size is known, a crop is possible; updateCrop still
                            // waits for a nonzero view size.
                            if (preview !== built) return
                            this@HeroTrailerView.videoSize = updatedVideoSize
                            updateCrop()
                        }
                        override fun onPlaybackStateChanged(state: Int) {
                            // 4 is the ended state.
                            if (state == 4 && preview === built) {
                                releasePreview(HeroTrailerReason.COMPLETED)
                            }
                        }
                        override fun onPlayerError(error: PlaybackException) {
                            if (preview !== built) return
                            // Errors with a transport reason are logged under it, others under
                            // PLAYER_ERROR; either way the URL goes into cooldown.
                            stopForProblem(HeroTrailerDataSourceKt.heroTrailerTransportReason(error) ?: HeroTrailerReason.PLAYER_ERROR, error.errorCode)
                        }
                        override fun onRenderedFirstFrame() {
                            // The first frame is counted once, and only then does alpha turn to 1.
                            // Until then the view stays transparent, as set in init and by every
                            // stop.
                            if (preview !== built || timing.finished) return
                            timing.firstFrame(SystemClock.uptimeMillis())
                            alpha = 1f
                            note("hero_trailer_first_frame", HeroTrailerReason.PLAYING)
                            onPreviewChanged?.invoke(true, muted)
                        }
                    })
                    setMediaItem(MediaItem.fromUri(ref.url))
                    prepare()
                    setPlayWhenReady(true)
                }
                note("hero_trailer_prepared", HeroTrailerReason.READY_TO_LOAD)
                // The watch loop starts 250 ms after prepare and reposts itself at that interval.
                ui.postDelayed(watch, 250L)
            } catch (error: Exception) {
                // Any exception while building the player counts as a problem, so the URL goes
                // into cooldown.
                stopForProblem(HeroTrailerDataSourceKt.heroTrailerTransportReason(error) ?: HeroTrailerReason.PREPARE_FAILED)
            }
        }
    }
    /**
     * Runs every 250 ms until the player is gone or the timing finishes. Hiding and the duration
     * limit release with no cooldown. Failed device checks and a startup timeout (5 s, or 8 s in
     * Fire TV mode) go through stopForProblem.
     */
    private val watch = object : Runnable {
        override fun run() {
            val active = preview
            if (active == null || timing.finished) return
            if (!visibleEnough()) {
                releasePreview(HeroTrailerReason.HIDDEN)
                return
            }
            // Device state is checked again only when the schedule says it is due, and it is told
            // whether a first frame has appeared.
            if (deviceCheckSchedule.due(SystemClock.uptimeMillis())) deviceBlockReason(timing.hasFirstFrame)?.let { reason ->
                stopForProblem(reason)
                return
            }
            if (safeHeroTrailer(source, kind) == null) {
                releasePreview(HeroTrailerReason.INVALID_SOURCE)
                return
            }
            when (timing.timeoutReason(SystemClock.uptimeMillis(), if (fireTvCompatibility) 8_000L else 5_000L)) {
                HeroTrailerReason.STARTUP_TIMEOUT -> stopForProblem(HeroTrailerReason.STARTUP_TIMEOUT)
                HeroTrailerReason.DURATION_LIMIT -> releasePreview(HeroTrailerReason.DURATION_LIMIT)
                else -> ui.postDelayed(this, 250L)
            }
        }
    }
    /**
     * Worked out once per view. If the lookup throws, the list is empty and deviceBlockReason
     * reports that no hardware decoder is present. A size check with 1280, 720 and 30.0 that
     * throws counts as false.
     */
    private val hardwareDecoders: List<MediaCodecInfo> by lazy {
        runCatching {
            MediaCodecUtil.getDecoderInfos("video/avc", false, false).filter { codec ->
                val decoderAllowed = heroTrailerDecoderAllowed(codec.mimeType, codec.hardwareAccelerated, codec.softwareOnly, codec.vendor)
                val supportsPreviewSize = runCatching { codec.isVideoSizeAndRateSupportedV21(1280, 720, 30.0) }.getOrDefault(false)
                heroTrailerDecoderUsableOnDevice(fireTvCompatibility, decoderAllowed, supportsPreviewSize)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The same identity and URL keep the current preview. That case restarts only when no player
     * exists and the timing has finished, for example after COMPLETED, and the restart still goes
     * through the 2 s delay and cooldown. kind is not updated in that branch.
     */
    fun bind(item: CatalogItem) {
        val ref = safeHeroTrailer(item.heroTrailer, item.kind, item.tmdbId)
        val identity = heroTrailerIdentity(item)
        val now = SystemClock.uptimeMillis()
        if (binding == identity && source?.url == ref?.url) {
            source = ref
            if (ref != null && preview == null && timing.finished) scheduleIfAllowed(now)
            return
        }
        releasePreview(HeroTrailerReason.RELEASED)
        binding = identity
        kind = item.kind
        source = ref
        if (ref != null) scheduleIfAllowed(now)
    }

    fun isPreviewActive(): Boolean = heroTrailerPreviewActive(preview != null, timing.finished)

    /**
     * This is always false when the bound item has no usable trailer.
     */
    fun shouldHoldCarousel(): Boolean =
        source != null && timing.holdsCarousel(SystemClock.uptimeMillis())

    /**
     * The new mute state is saved, applied to a live player if there is one, and reported along
     * with the current active state.
     */
    fun toggleSound() { muted = !muted; preferences.edit().putBoolean("muted", muted).apply(); preview?.let(::applyAudioPreference); onPreviewChanged?.invoke(isPreviewActive() && timing.hasFirstFrame, muted) }

    private fun applyAudioPreference(player: ExoPlayer) {
        val policy = heroTrailerAudioPolicy(muted)
        // The cast assumes the factory built an ExoPlayer; it throws for any other player type.
        val impl = player as ExoPlayer
        impl.setVolume(policy.volume)
        impl.setAudioAttributes(AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build(), policy.handleAudioFocus)
    }

    /**
     * This also works with no player: it still finishes the timing, cancels both runnables and
     * reports false. Player cleanup sits inside runCatching so a failure cannot skip the report,
     * and "hero_trailer_stopped" is logged only when a player existed.
     */
    fun releasePreview(reason: HeroTrailerReason = HeroTrailerReason.RELEASED) {
        // The shared slot is cleared only if it still points at this view, so releasing a stale
        // view leaves the newer owner in place.
        if (activePreview?.get() === this) activePreview = null
        timing.finish()
        ui.removeCallbacks(startTask)
        ui.removeCallbacks(watch)
        val player = preview
        preview = null
        alpha = 0f
        videoSize = null
        if (memoryCallbacksRegistered) {
            runCatching { context.applicationContext.unregisterComponentCallbacks(memoryCallbacks) }
            memoryCallbacksRegistered = false
        }
        player?.let {
            runCatching {
                val impl = it as ExoPlayer
                impl.clearVideoTextureView(this@HeroTrailerView)
            }
            runCatching { (it as ExoPlayer).release() }
            note("hero_trailer_stopped", reason)
        }
        onPreviewChanged?.invoke(false, muted)
    }

    private fun deviceBlockReason(startupComplete: Boolean = false): HeroTrailerReason? = try {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val runtime = Runtime.getRuntime()
        // Heap headroom is max minus used, e.g. 256 MB max, 100 MB total and 20 MB free give 176
        // MB. Data saver counts only from API 24. An animator scale of 0 gives false.
        heroTrailerBlockReason(
            HeroTrailerDeviceState(
                television,
                activityManager.isLowRamDevice,
                memory.totalMem,
                memory.availMem,
                memory.threshold,
                memory.lowMemory,
                runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()),
                powerManager.isPowerSaveMode,
                connectivity.isActiveNetworkMetered ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connectivity.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED),
                Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f,
                hardwareDecoders.isNotEmpty(),
                fireTvCompatibility,
            ),
            startupComplete,
        )
    } catch (_: Exception) {
        // Any failure while gathering state blocks the start; startTask treats it as a skip, while
        // watch stops with cooldown.
        HeroTrailerReason.DEVICE_CHECK_FAILED
    }

    private fun note(message: String, reason: HeroTrailerReason, code: Int = 0) {
        DiagnosticLog.record("info", message, heroTrailerLifecycleDetails(reason, code))
    }

    /**
     * Inside cooldown, the timing is finished and false is reported with no delayed task.
     * Otherwise any pending start is replaced, so repeated calls leave one startTask due 2 s after
     * the last call.
     */
    private fun scheduleIfAllowed(now: Long) {
        val ref = source ?: return
        if (retryCooldown.blocked(ref.url, now)) {
            timing.finish()
            if (cooldownSkipReportedFor != ref.url) {
                cooldownSkipReportedFor = ref.url
                note("hero_trailer_skipped", HeroTrailerReason.COOLDOWN)
            }
            onPreviewChanged?.invoke(false, muted)
            return
        }
        cooldownSkipReportedFor = null
        timing.bind(now)
        ui.removeCallbacks(startTask)
        ui.postDelayed(startTask, 2_000L)
    }

    private fun skipPending(reason: HeroTrailerReason) {
        // Once the timing has finished, a later skip changes nothing and logs nothing.
        if (timing.finished) return
        timing.finish()
        ui.removeCallbacks(startTask)
        ui.removeCallbacks(watch)
        alpha = 0f
        // Recording the URL here stops scheduleIfAllowed from logging the same cooldown skip a
        // second time.
        if (reason == HeroTrailerReason.COOLDOWN) cooldownSkipReportedFor = source?.url
        note("hero_trailer_skipped", reason)
        onPreviewChanged?.invoke(false, muted)
    }

    private fun stopForProblem(reason: HeroTrailerReason, code: Int = 0) {
        // The finished check means one failure pauses the URL once, even if several callbacks
        // report it.
        if (timing.finished) return
        source?.url?.let { retryCooldown.pause(it, SystemClock.uptimeMillis()) }
        cooldownSkipReportedFor = null
        note("hero_trailer_fallback", reason, code)
        releasePreview(reason)
    }

    private fun updateCrop() {
        val size = videoSize ?: return
        // Nothing is done while the view or the video size is still zero; onSizeChanged calls this
        // again once the view has a size.
        if (width <= 0 || height <= 0 || size.width <= 0 || size.height <= 0) return
        val videoRatio = size.width * size.pixelWidthHeightRatio / size.height
        val crop = (width.toFloat() / height) / videoRatio
        // The scales are max(1, videoRatio/viewRatio) for x and max(1, viewRatio/videoRatio) for
        // y, about the centre. A 1600×900 view (1.78) with videoRatio 1.33 gives x 1 and y 1.33,
        // so the video fills the view and the overflow is cropped from the top and bottom.
        setTransform(Matrix().apply { setScale(max(1f, videoRatio / (width.toFloat() / height)), max(1f, crop), width / 2f, height / 2f) })
    }

    /**
     * At least a quarter of the view's area must be on screen, e.g. 518,400 of a 1920×1080 view's
     * pixels; Long maths keeps the product from overflowing.
     */
    private fun visibleEnough(): Boolean =
        isAttachedToWindow && hasWindowFocus() && isShown && width > 0 && height > 0 &&
            getGlobalVisibleRect(visibleBounds) &&
            visibleBounds.width().toLong() * visibleBounds.height() >= width.toLong() * height / 4L

    /**
     * The preview is released before the view leaves the window.
     */
    override fun onDetachedFromWindow() { releasePreview(HeroTrailerReason.DETACHED); super.onDetachedFromWindow() }
    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) { super.onSizeChanged(w, h, oldW, oldH); updateCrop() }
    /**
     * Losing focus releases with no cooldown; regaining it reschedules only when no player exists
     * and the source is valid, and cooldown still applies.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) releasePreview(HeroTrailerReason.HIDDEN)
        else if (preview == null && safeHeroTrailer(source, kind) != null) scheduleIfAllowed(SystemClock.uptimeMillis())
    }

    private companion object {
        /**
         * A weak reference, so a view that has left the screen is not kept in memory just for this
         * slot.
         */
        var activePreview: WeakReference<HeroTrailerView>? = null
    }

    init {
        // The view starts transparent, so nothing shows until a first frame renders.
        alpha = 0f
        isOpaque = false
        isFocusable = false
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        keepScreenOn = false
    }
}
