/*
 * Gathers the rules for showing a YouTube trailer in an Android WebView. It validates video ids
 * and builds watch, embed and page content from them, checks the WebView version and whether the
 * device is a TV with a remote, and sizes the player box. Every id-taking function first matches
 * the same 11-character pattern and returns null or false on anything else, so only a matching id
 * reaches a URL or the generated HTML. The generated page reports back through a
 * window.P2PlayAndroid bridge and exposes p2PlayToggle, p2PlaySeek and p2PlayPause for the host to
 * call; isYouTubePlayerFallbackError judges the error codes it forwards. youtubeTrailerLayout
 * combines the dp constants, the font scale and the remote-controls flag into a pixel width and
 * height.
 */
package com.zennoza.player.painel

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.view.KeyEvent
import android.webkit.WebView
import java.net.URI
import kotlin.math.roundToInt

/**
 * Header height in dp at font scale 1; youtubeTrailerHeaderHeightDp scales it, and
 * youtubeTrailerLayout subtracts the result from the container height.
 */
internal const val YOUTUBE_TRAILER_HEADER_DP = 64
internal const val YOUTUBE_TRAILER_READY_TIMEOUT_MS = 9_000L
/**
 * Extra vertical dp reserved for the control rows, subtracted only when those controls are shown
 * and never font-scaled.
 */
internal const val YOUTUBE_TRAILER_REMOTE_CONTROLS_DP = 70
/**
 * Fixed dp margin always subtracted from the height, whatever the controls or font scale.
 */
internal const val YOUTUBE_TRAILER_SAFE_VERTICAL_MARGIN_DP = 32

/**
 * Exactly 11 characters from letters, digits, '_' and '-', anchored at both ends so no extra text
 * can follow the id into a URL or the script literal.
 */
private val youtubeVideoId = Regex("^[A-Za-z0-9_-]{11}$")

/**
 * Returns the id only when type is exactly "YouTube", compared case-sensitively, and the id
 * matches; any other type, a null, or a malformed id gives null.
 */
internal fun safeYouTubeTrailerId(type: String?, videoId: String?): String? =
    if (type == "YouTube" && videoId != null && youtubeVideoId.matches(videoId)) videoId else null

/**
 * Both URL builders check the id again, so an unchecked id may be passed and simply yields null.
 */
internal fun safeYouTubeWatchUrl(videoId: String?): String? =
    videoId?.takeIf { youtubeVideoId.matches(it) }?.let { "https://www.youtube.com/watch?v=$it" }

/**
 * The embed URL turns on the JS API and inline play, and carries the same origin value the
 * generated page passes to YT.Player.
 */
internal fun safeYouTubeEmbedUrl(videoId: String?): String? =
    videoId?.takeIf { youtubeVideoId.matches(it) }?.let {
        "https://www.youtube-nocookie.com/embed/$it?playsinline=1&rel=0&enablejsapi=1" +
            "&origin=https%3A%2F%2Ftrailer-host.example"
    }

internal fun currentYouTubeWebViewVersion(context: Context): String? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WebView.getCurrentWebViewPackage()?.versionName
    } else {
        // Before API 26 there is no call for the active WebView provider, so the first installed
        // package in this list supplies the version. A missing package throws, which becomes null
        // so the search moves on.
        listOf(
            "com.google.android.webview",
            "com.android.webview",
            "com.android.chrome",
        ).firstNotNullOfOrNull { packageName ->
            try {
                context.packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
        }
    }
}.getOrNull()

/**
 * Only the number before the first dot counts. "120.0.6099.43" gives 120 and passes, "79.0.3945"
 * fails, and null, empty or non-numeric versions give false.
 */
internal fun isSupportedYouTubeWebViewVersion(version: String?): Boolean =
    version?.substringBefore('.')?.toIntOrNull()?.let { it >= 80 } ?: false

internal fun isYouTubeTrailerWebViewSupported(context: Context): Boolean =
    isSupportedYouTubeWebViewVersion(currentYouTubeWebViewVersion(context))

/**
 * The id is interpolated into a JS string literal, which is why it must match first. Before
 * onReady, p2PlayToggle only sets pending and p2PlaySeek sums into pendingSeek; onReady then
 * applies the summed seek and afterwards starts playback. State reports stop after 32 samples.
 * While state stays 1 a 3 s timer re-reports it, and every state change or error clears the old
 * timer first, so at most one is pending.
 */
internal fun youtubeTrailerHtml(videoId: String?): String? {
    val safeId = videoId?.takeIf { youtubeVideoId.matches(it) } ?: return null
    return """
        <!doctype html><html><head>
        <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline' https://www.youtube.com https://www.youtube-nocookie.com; frame-src https://www.youtube-nocookie.com https://www.youtube.com">
        <style>html,body,#player{width:100%;height:100%;margin:0;border:0;background:#000;overflow:hidden}</style>
        </head><body><div id="player"></div>
        <script src="https://www.youtube.com/iframe_api"></script>
        <script>
        var player=null,ready=false,pending=false,pendingSeek=0,stateTimer=null,stateSamples=0;
        function reportPlayerState(state){
          if(stateSamples>=32){return;}
          var seconds=player&&typeof player.getCurrentTime==='function'?Number(player.getCurrentTime()):0;
          if(window.P2PlayAndroid&&typeof window.P2PlayAndroid.onPlayerState==='function'){
            stateSamples++;
            window.P2PlayAndroid.onPlayerState(Number(state),isFinite(seconds)?seconds:0);
          }
        }
        function onYouTubeIframeAPIReady(){
          player=new YT.Player('player',{
            host:'https://www.youtube-nocookie.com',videoId:'$safeId',
            playerVars:{playsinline:1,rel:0,controls:1,enablejsapi:1,origin:'https://trailer-host.example'},
            events:{
              onReady:function(){
                ready=true;
                if(window.P2PlayAndroid&&typeof window.P2PlayAndroid.onPlayerReady==='function'){
                  window.P2PlayAndroid.onPlayerReady();
                }
                if(pendingSeek!==0){var delta=pendingSeek;pendingSeek=0;window.p2PlaySeek(delta);}
                if(pending){pending=false;player.playVideo();}
              },
              onError:function(event){
                clearTimeout(stateTimer);stateTimer=null;
                var code=Number(event&&event.data)||0;
                if(window.P2PlayAndroid&&typeof window.P2PlayAndroid.onPlayerError==='function'){
                  window.P2PlayAndroid.onPlayerError(code);
                }
              },
              onStateChange:function(event){
                clearTimeout(stateTimer);stateTimer=null;
                var state=Number(event&&event.data);
                reportPlayerState(state);
                if(state===1&&stateSamples<32){
                  stateTimer=setTimeout(function(){
                    stateTimer=null;
                    if(player&&player.getPlayerState()===1){reportPlayerState(1);}
                  },3000);
                }
              }
            }
          });
        }
        window.p2PlayToggle=function(){
          if(!ready||!player){pending=true;return 'queued';}
          var state=player.getPlayerState();
          if(state===1){player.pauseVideo();return 'paused';}
          player.playVideo();return 'playing';
        };
        window.p2PlayPause=function(){
          pending=false;
          if(ready&&player){player.pauseVideo();}
        };
        window.p2PlaySeek=function(delta){
          delta=Number(delta)||0;
          if(!ready||!player){pendingSeek+=delta;return 'queued';}
          var current=Number(player.getCurrentTime())||0;
          var duration=Number(player.getDuration())||0;
          var target=Math.max(0,current+delta);
          if(duration>0){target=Math.min(duration,target);}
          player.seekTo(target,true);
          return 'seeked';
        };
        </script></body></html>
    """.trimIndent()
}

/**
 * Requires https, no user info, no explicit port and one of the two hosts. The path, with a
 * leading "/embed/" removed, must be an 11-character id; query parameters are not examined. A null
 * or unparsable URL returns false.
 */
internal fun isSafeYouTubeEmbedNavigation(url: String?): Boolean {
    val uri = try {
        URI(url ?: return false)
    } catch (e: Exception) {
        return false
    }
    return uri.scheme == "https" &&
        uri.userInfo == null &&
        uri.port == -1 &&
        uri.host in setOf("www.youtube-nocookie.com", "www.youtube.com") &&
        youtubeVideoId.matches(uri.path.orEmpty().removePrefix("/embed/"))
}

/**
 * Counts as pressing play: D-pad centre, both Enter keys, media play and play/pause, and gamepad
 * A.
 */
internal fun isYouTubePlaybackActivationKey(keyCode: Int): Boolean =
    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
        keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
        keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
        keyCode == KeyEvent.KEYCODE_BUTTON_A

/**
 * Toggles only for an activation key the web content did not consume, so a press the page handled
 * is not toggled a second time from the dialog.
 */
internal fun shouldToggleYouTubePlaybackFromDialog(keyCode: Int, webHandled: Boolean): Boolean =
    isYouTubePlaybackActivationKey(keyCode) && !webHandled

/**
 * Checks the codes the page forwards through onPlayerError; any other value returns false,
 * including the 0 sent when the event has no data.
 */
internal fun isYouTubePlayerFallbackError(errorCode: Int): Boolean =
    errorCode == 2 || errorCode == 5 || errorCode == 100 || errorCode == 101 ||
        errorCode == 150 || errorCode == 153

/**
 * Any one signal is enough: a television UI mode or either leanback feature. A null mode type can
 * only pass through the feature flags.
 */
internal fun isYouTubeTelevisionRemoteMode(
    uiModeType: Int?,
    hasLeanbackFeature: Boolean,
    hasLeanbackOnlyFeature: Boolean,
): Boolean =
    uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        hasLeanbackFeature ||
        hasLeanbackOnlyFeature

/**
 * A missing UiModeManager leaves the mode null, and any exception while reading the mode or
 * features makes the answer false.
 */
internal fun isYouTubeTelevisionRemote(context: Context): Boolean = runCatching {
    val uiModeType = (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
        ?.currentModeType
    isYouTubeTelevisionRemoteMode(
        uiModeType = uiModeType,
        hasLeanbackFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
        hasLeanbackOnlyFeature = context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_LEANBACK_ONLY,
        ),
    )
}.getOrDefault(false)

internal fun shouldShowYouTubeRemoteControls(isTelevisionRemote: Boolean, userHidden: Boolean): Boolean =
    isTelevisionRemote && !userHidden

/**
 * NaN, infinities, zero and negatives fall back to 1, and larger scales are capped at 3: 1.3 stays
 * 1.3, while 5 becomes 3.
 */
internal fun youtubeTrailerFontScale(scale: Float): Float =
    if (scale.isFinite() && scale > 0f) scale.coerceAtMost(3f) else 1f

/**
 * Scale 1.3 gives 64 × 1.3 = 83.2, rounded to 83 dp; an invalid scale gives 64.
 */
internal fun youtubeTrailerHeaderHeightDp(scale: Float): Int =
    (YOUTUBE_TRAILER_HEADER_DP * youtubeTrailerFontScale(scale)).roundToInt()

internal fun youtubeTrailerLayout(
    containerWidth: Int,
    containerHeight: Int,
    density: Float,
    showRemoteControls: Boolean,
    fontScale: Float = 1f,
): YouTubeTrailerLayout {
    // Zero or negative sizes and a non-finite or non-positive density become 1, and dp() never
    // returns less than 1 px, so every later clamp works on positive values.
    val safeWidth = containerWidth.coerceAtLeast(1)
    val safeHeight = containerHeight.coerceAtLeast(1)
    val safeDensity = density.takeIf { it.isFinite() && it > 0f } ?: 1f
    fun dp(value: Int): Int = (value * safeDensity).roundToInt().coerceAtLeast(1)

    // Landscape caps width at 82% of the container, while portrait keeps a 10 dp gap each side. A
    // 1920 px landscape width gives 1574.
    val cap = if (safeWidth > safeHeight) {
        (safeWidth * 0.82f).roundToInt()
    } else {
        (safeWidth - dp(20)).coerceAtLeast(1)
    }
    // These are the pixels the player cannot use: the scaled header, the optional control rows and
    // the fixed margin. At density 2, font scale 1 and no controls this is 128 + 0 + 64 = 192,
    // leaving 888 of 1080.
    val occupiedHeight = dp(youtubeTrailerHeaderHeightDp(fontScale)) +
        (if (showRemoteControls) dp(YOUTUBE_TRAILER_REMOTE_CONTROLS_DP) else 0) +
        dp(YOUTUBE_TRAILER_SAFE_VERTICAL_MARGIN_DP)
    val availablePlayerHeight = (safeHeight - occupiedHeight).coerceAtLeast(1)
    // Widest 16:9 box that fits the free height, computed in Long so that a huge height cannot
    // overflow: 888 × 16 / 9 = 1578.
    val maxWidthByHeight = (availablePlayerHeight.toLong() * 16L / 9L)
        .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    val width: Int
    // With controls shown, width is not bound by the free height. Because the parent-width clamp
    // comes last, it wins over requiredWidth on a narrow screen.
    if (showRemoteControls) {
        // Wide enough for the control rows, but never wider than the screen minus its margin.
        val fontCompensation = youtubeTrailerFontScale(fontScale)
        // At density 2 and font scale 1 the local row is 128 × 4 + 148 = 660 px and the remote row
        // is 256 + 192 = 448 px, so requiredWidth is 660.
        val localControlsWidth = dp((64 * fontCompensation).roundToInt()) * 4 + dp(74)
        val remoteControlsWidth = dp(128) + dp((96 * fontCompensation).roundToInt())
        val requiredWidth = maxOf(localControlsWidth, remoteControlsWidth)
        val availableParentWidth = (safeWidth - dp(20)).coerceAtLeast(1)
        width = minOf(cap, dp(960)).coerceAtLeast(requiredWidth).coerceAtMost(availableParentWidth)
    } else {
        // Takes the smallest of the aspect cap, the height limit and 960 dp: min(1574, 1578, 1920)
        // = 1574 in the example.
        width = minOf(cap, maxWidthByHeight, dp(960)).coerceAtLeast(1)
    }
    // Height is width × 9 / 16 in integer math, clamped to the free height: 1574 gives 885, which
    // fits within 888. With controls the free height drops to 748, so height becomes 748 and the
    // box is no longer 16:9.
    val height = (width * 9 / 16).coerceAtMost(availablePlayerHeight).coerceAtLeast(1)
    return YouTubeTrailerLayout(
        dialogWidthPx = width,
        playerHeightPx = height,
    )
}
