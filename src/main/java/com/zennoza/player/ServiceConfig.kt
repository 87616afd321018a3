/*
 * Holds the service token, a list of id-to-URL blocks, and endpoint, phone and logo strings that
 * default to empty when not supplied.
 */
package com.zennoza.player

data class ServiceConfig(
    val token: String,
    val blocks: List<ServiceBlock>,
    val eventsUrl: String = "",
    val epgsUrl: String = "",
    val brandsUrl: String = "",
    val searchIdUrl: String = "",
    val searchMoviesUrl: String = "",
    val searchSeriesUrl: String = "",
    val searchBrandsUrl: String = "",
    val authUrlSdk: String = "",
    val mkBroker: String = "",
    val upgradeUrl: String = "",
    val supportPhone: String = "",
    val resellerPhone: String = "",
    val resellerLogo: String = ""
) {
    /**
     * Returns the URL of the first block whose id matches, or an empty string (never null) when no
     * block matches.
     */
    fun blockUrl(id: Int): String = blocks.firstOrNull { it.id == id }?.url.orEmpty()
}
