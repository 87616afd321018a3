/*
 * The trailer dialog: a WebView sized by youtubeTrailerLayout loads the page youtubeTrailerHtml
 * builds for one video, under the YouTubeTrailerTvTheme style. The page reports to the
 * YouTubePlayerBridge; a player that is not ready within YOUTUBE_TRAILER_READY_TIMEOUT_MS, or that
 * reports a fallback error, closes the dialog with a message. An activation key the page did not
 * handle toggles playback. Back closes it; on close the WebView is destroyed, [onClosed] runs and
 * focus returns to [returnFocus]. Posted steps go through YouTubeTrailerTask.
 */
package com.zennoza.player.painel

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zennoza.player.R

class YouTubeTrailerDialog(
    private val activity: MainActivity,
    videoId: String,
    title: String,
    private val returnFocus: android.view.View?,
    private val onClosed: () -> Unit,
) : Dialog(activity, R.style.YouTubeTrailerTvTheme) {
    val webView = WebView(activity)
    private val readyGate = YouTubeTrailerReadyGate()
    private val readyTimeout = Runnable { if (readyGate.timeOut()) fail("ready_timeout", null) }

    init {
        val metrics = activity.resources.displayMetrics
        val layout = youtubeTrailerLayout(metrics.widthPixels, metrics.heightPixels, metrics.density, false)
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.addJavascriptInterface(YouTubePlayerBridge(this), "P2PlayAndroid")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !isSafeYouTubeEmbedNavigation(request.url.toString())
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(activity).apply { text = title; textSize = 20f; setTextColor(Color.WHITE) })
            addView(webView, LinearLayout.LayoutParams(layout.dialogWidthPx, layout.playerHeightPx))
        }
        setContentView(column)
        setOnShowListener { webView.post(YouTubeTrailerTask(this, 5)) }
        setOnDismissListener {
            readyGate.cancel()
            webView.removeCallbacks(readyTimeout)
            webView.destroy()
            onClosed()
            returnFocus?.post(YouTubeTrailerTask(this, 2))
        }
        youtubeTrailerHtml(videoId)?.let { webView.loadDataWithBaseURL("https://trailer-host.example/", it, "text/html", "UTF-8", null) }
        webView.postDelayed(readyTimeout, YOUTUBE_TRAILER_READY_TIMEOUT_MS)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val handled = super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN && shouldToggleYouTubePlaybackFromDialog(event.keyCode, handled)) {
            webView.evaluateJavascript("window.p2PlayToggle&&window.p2PlayToggle()", null)
            return true
        }
        return handled
    }

    /** The player could not play: the dialog closes with a message and the diagnostic is logged. */
    private fun fail(reason: String, code: Int?) {
        DiagnosticLog.record("warn", YouTubeTrailerDiagnostics.ERROR_EVENT, YouTubeTrailerDiagnostics.playerError(reason, code))
        Toast.makeText(activity, "Nao foi possivel reproduzir o trailer.", Toast.LENGTH_SHORT).show()
        dismiss()
    }

    /** What the page reports through window.P2PlayAndroid; calls arrive off the main thread. */
    class YouTubePlayerBridge(private val dialog: YouTubeTrailerDialog) {
        @JavascriptInterface
        fun onPlayerReady() = dialog.webView.post(YouTubeTrailerTask(dialog, 0))

        @JavascriptInterface
        fun onPlayerState(state: Int, seconds: Double) = Unit

        @JavascriptInterface
        fun onPlayerError(code: Int) {
            if (isYouTubePlayerFallbackError(code)) dialog.webView.post(GridScrollRunnable(code, 0, dialog))
        }

        companion object {
            /** The player is ready: the ready timeout no longer applies; playback starts from the page. */
            @JvmStatic
            fun handlePlayerReady(dialog: YouTubeTrailerDialog) {
                dialog.readyGate.cancel()
                dialog.webView.removeCallbacks(dialog.readyTimeout)
            }

            /** The page reported an error the player cannot recover from: the dialog fails with its code. */
            @JvmStatic
            fun handlePlayerError(dialog: YouTubeTrailerDialog, code: Int) = dialog.fail("player_error", code)
        }
    }

    companion object {
        /** The remote controls row is shown only for a television remote the user did not hide; this dialog has none, so the page keeps focus. */
        @JvmStatic
        fun focusFullscreenButton(dialog: YouTubeTrailerDialog) = requestWebViewFocus(dialog)

        @JvmStatic
        fun focusRemotePlayPause(dialog: YouTubeTrailerDialog) = requestWebViewFocus(dialog)

        @JvmStatic
        fun restoreReturnFocus(dialog: YouTubeTrailerDialog) {
            dialog.returnFocus?.requestFocus()
        }

        @JvmStatic
        fun requestWebViewFocus(dialog: YouTubeTrailerDialog) {
            dialog.webView.requestFocus()
        }

        @JvmStatic
        fun focusWebViewOnShow(dialog: YouTubeTrailerDialog) = requestWebViewFocus(dialog)

        /** A remote-controls or icon button clicked runs its [action] (ViewClickListener's modes 8 and 9). */
        @JvmStatic
        fun onRemoteButtonClicked(action: () -> Unit, view: android.view.View) = action()

        @JvmStatic
        fun onIconButtonClicked(action: () -> Unit, view: android.view.View) = action()
    }
}
