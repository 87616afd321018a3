/*
 * Decides whether an address may feed a live channel preview, returning either a transport or a
 * rejection reason. inspectLivePreviewSource trims the address and applies length and
 * control-character checks. It then requires the protocol detected on the trimmed text to equal
 * the declared one. Only DIRECT addresses get the stricter URI check in validDirectHttps.
 */
package com.zennoza.player.painel

import com.zennoza.player.PlaybackProtocol
import com.zennoza.player.ModelsKt.playbackProtocol
import java.net.URI

/**
 * Accepts only absolute, hierarchical https URIs with a non-blank host and no user info or
 * fragment; an address that fails to parse yields false.
 */
private fun validDirectHttps(address: String): Boolean {
    val uri = runCatching { URI(address) }.getOrNull() ?: return false
    val host = uri.host
    return uri.isAbsolute &&
        !uri.isOpaque &&
        uri.scheme.equals("https", ignoreCase = true) &&
        (host != null && !host.isBlank()) &&
        uri.userInfo == null &&
        uri.fragment == null
}

fun inspectLivePreviewSource(
    address: String,
    declaredProtocol: PlaybackProtocol = playbackProtocol(address),
): LivePreviewSourceDecision {
    val trimmed = address.trim().toString()
    if (trimmed.isEmpty()) {
        return LivePreviewSourceDecision(null, LivePreviewSourceRejection.EMPTY)
    }
    if (trimmed.length > 4096) {
        return LivePreviewSourceDecision(null, LivePreviewSourceRejection.TOO_LONG)
    }
    if (trimmed.any { value -> value.code < 0x20 || value.code == 0x7f }) {
        return LivePreviewSourceDecision(null, LivePreviewSourceRejection.CONTROL_CHARACTER)
    }
    val protocol = playbackProtocol(trimmed)
    // The default declaredProtocol is derived from the untrimmed address, while this check uses
    // the trimmed one.
    if (protocol != declaredProtocol) {
        return LivePreviewSourceDecision(null, LivePreviewSourceRejection.PROTOCOL_MISMATCH)
    }
    return when (protocol) {
        PlaybackProtocol.DIRECT ->
            if (validDirectHttps(trimmed)) {
                LivePreviewSourceDecision(LivePreviewTransport.DIRECT_HTTPS, null)
            } else {
                LivePreviewSourceDecision(null, LivePreviewSourceRejection.INVALID_HTTPS)
            }
        PlaybackProtocol.TVCAR -> LivePreviewSourceDecision(LivePreviewTransport.TVCAR, null)
        PlaybackProtocol.TVBUS -> LivePreviewSourceDecision(LivePreviewTransport.TVBUS, null)
        PlaybackProtocol.UNSUPPORTED ->
            LivePreviewSourceDecision(null, LivePreviewSourceRejection.UNSUPPORTED)
    }
}
