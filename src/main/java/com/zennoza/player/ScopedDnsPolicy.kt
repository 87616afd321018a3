/*
 * Maps a request address to the hostname whose DNS may be scoped, allowing only a fixed gateway
 * origin or the HTTPS origins of a service config's URLs.
 */
package com.zennoza.player

import com.zennoza.player.ScopedDnsKt.scopedHttpsOrigin

internal class ScopedDnsPolicy private constructor(private val origins: Set<String>) {
    fun hostnameFor(address: String): String? {
        val origin = scopedHttpsOrigin(address)?.takeIf(origins::contains) ?: return null
        // Drops the port, so "gateway.example:443" yields "gateway.example".
        return origin.substringBefore(':')
    }
    companion object {
        fun gateway() = ScopedDnsPolicy(setOf("gateway.example:443"))
        fun service(config: ServiceConfig?, requestToken: String): ScopedDnsPolicy {
            // A blank or mismatched token yields an empty policy, so hostnameFor always returns
            // null.
            if (config == null || requestToken.isBlank() || requestToken != config.token) return ScopedDnsPolicy(emptySet())
            val urls = listOf(
                config.eventsUrl, config.epgsUrl, config.brandsUrl, config.searchIdUrl,
                config.searchMoviesUrl, config.searchSeriesUrl, config.searchBrandsUrl,
            ) + config.blocks.map(ServiceBlock::url)
            return ScopedDnsPolicy(urls.mapNotNull(::scopedHttpsOrigin).toSet())
        }
    }
}
