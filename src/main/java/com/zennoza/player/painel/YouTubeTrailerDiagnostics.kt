/*
 * Builds JSON payloads for trailer player diagnostics and maps every free-form input onto a fixed
 * allow-list. Unknown action, result and reason strings become "unknown", and unlisted error codes
 * become 0. Sizes and playback positions are clamped to fixed ranges, so a payload never carries
 * arbitrary caller text or unbounded numbers.
 */
package com.zennoza.player.painel

import org.json.JSONObject

internal object YouTubeTrailerDiagnostics {
    const val ERROR_EVENT = "youtube_trailer_player_error"
    const val REMOTE_EVENT = "youtube_trailer_remote_activation"

    private val remoteActions = setOf(
        "playback",
        "seek_backward",
        "seek_forward",
        "fullscreen_open",
        "fullscreen_close",
    )
    private val remoteResults = setOf(
        "playing",
        "paused",
        "queued",
        "seeked",
        "opened",
        "closed",
        "unavailable",
        "unknown",
    )
    private val errorCodes = setOf(2, 5, 100, 101, 150, 153)
    private val errorReasons = setOf("player_error", "ready_timeout", "graphics_unavailable")

    fun playerReady(): JSONObject {
        return JSONObject()
            .put("action", "player_ready")
            .put("result", "ready")
    }

    fun playerState(code: Int, currentSeconds: Double): JSONObject {
        // Code 4 and any other code not listed report "unknown".
        val state = when (code) {
            -1 -> "unstarted"
            0 -> "ended"
            1 -> "playing"
            2 -> "paused"
            3 -> "buffering"
            5 -> "cued"
            else -> "unknown"
        }
        // Negative, NaN and infinite positions report -1; other values are capped at 86,400 and
        // truncated, so 12.9 reports 12 and 90,000.7 reports 86400.
        val seconds = if (currentSeconds.isFinite() && currentSeconds >= 0) {
            minOf(currentSeconds, 86_400.0).toInt()
        } else {
            -1
        }
        return JSONObject()
            .put("action", "player_state")
            .put("state", state)
            .put("currentSeconds", seconds)
    }

    fun remote(action: String, result: String): JSONObject {
        return JSONObject()
            .put("action", action.takeIf { it in remoteActions } ?: "unknown")
            .put("result", result.takeIf { it in remoteResults } ?: "unknown")
    }

    fun playerError(reason: String, code: Int? = null): JSONObject {
        return JSONObject()
            .put("reason", reason.takeIf { it in errorReasons } ?: "unknown")
            .apply { code?.let { put("code", it.takeIf { value -> value in errorCodes } ?: 0) } }
    }

    fun surface(
        windowHardware: Boolean,
        webViewHardware: Boolean,
        widthPx: Int,
        heightPx: Int,
        clipToOutline: Boolean,
        fullscreen: Boolean,
        opaqueWindow: Boolean,
    ): JSONObject {
        return JSONObject()
            .put("action", "render_surface")
            .put("windowHardware", windowHardware)
            .put("webViewHardware", webViewHardware)
            .put("widthPx", widthPx.coerceIn(0, 16_384))
            .put("heightPx", heightPx.coerceIn(0, 16_384))
            .put("clipToOutline", clipToOutline)
            .put("fullscreen", fullscreen)
            .put("opaqueWindow", opaqueWindow)
    }
}
