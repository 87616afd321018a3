/*
 * Builds the app branding from the player configuration payload.
 */
package com.zennoza.player.painel

import com.zennoza.player.PlayerControlClient

class BrandingApiClient {
    fun load(): AppBranding {
        val payload = PlayerControlClient.configuration(P2Runtime.context)
        val branding = payload.optJSONObject("branding")
        val logoId = branding?.optString("logoId").orEmpty()
        // Only a 64-character lowercase hex id becomes a relative logo path; any other id, or a
        // missing one, gives null.
        val logoUrl = logoId
            .takeIf { it.matches("[a-f0-9]{64}".toRegex()) }
            ?.let { "/v1/player/logos/$it.png" }
        // Uses "P2Server" when the branding object or its name is missing.
        return AppBranding(branding?.optString("appName", "P2Server") ?: "P2Server", logoUrl)
    }
}
