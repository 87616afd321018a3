/*
 * Sends JSON requests to one fixed HTTPS host through the scoped transport, using the gateway DNS
 * policy and fixed timeouts. get makes a GET with no token, and post makes a POST with a bearer
 * token and a JSON body. Both parse the response text as a JSONObject.
 */
package com.zennoza.player.painel

import android.content.Context
import com.zennoza.player.ScopedDnsPolicy
import com.zennoza.player.ScopedHttpLimits
import com.zennoza.player.ScopedHttpTransport
import org.json.JSONObject

object PlayerData {
    fun get(context: Context, path: String): JSONObject = request(context, path, null, null)
    fun post(context: Context, path: String, token: String, body: JSONObject): JSONObject = request(context, path, token, body)

    private fun request(context: Context, path: String, token: String?, body: JSONObject?): JSONObject {
        // Only paths under /v1/ with no '..' pass. Any other path throws IllegalArgumentException
        // before a transport is created.
        require(path.startsWith("/v1/") && ".." !in path)
        val transport = ScopedHttpTransport.forContext(context)
        val response = transport.request(
            address = "https://player.example".trimEnd('/') + path,
            policy = ScopedDnsPolicy.gateway(),
            method = if (body == null) "GET" else "POST",
            headers = if (token == null) emptyMap() else mapOf("Authorization" to "Bearer $token"),
            jsonBody = body,
            limits = ScopedHttpLimits(
                connectMs = 5_000,
                readMs = 30_000,
                callMs = 35_000,
            ),
        )
        // Any status outside 2xx becomes a CatalogException with a fixed user-facing message and
        // the status code.
        if (response.status !in 200..299) throw CatalogException("Integracao ainda indisponivel. Tente novamente mais tarde.", statusCode = response.status)
        return JSONObject(response.text)
    }
}
