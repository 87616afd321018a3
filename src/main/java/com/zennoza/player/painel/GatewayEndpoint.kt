/*
 * Opens an HTTPS connection to the gateway for a given path, rejects any non-HTTPS URL, and tags
 * each request with an app version code header.
 */
package com.zennoza.player.painel

import java.net.HttpURLConnection
import java.net.URL

internal object GatewayEndpoint {
    fun open(path: String): HttpURLConnection {
        val normalized = "https://gateway.example".trimEnd('/')
        val url = URL("$normalized$path")
        require(url.protocol.equals("https", ignoreCase = true)) { "O gateway precisa usar HTTPS" }
        return (url.openConnection() as HttpURLConnection).apply {
            setRequestProperty("X-App-Version-Code", "69")
        }
    }
}
