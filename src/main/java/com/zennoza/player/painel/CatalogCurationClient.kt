/*
 * Fetches catalog curation, artwork and discovery JSON by POSTing a JSON body to the gateway with
 * the account's gateway token. Each loader checks its input size, builds a bounded body and caches
 * the result in its own ExpiringSingleFlight. The cache key is a fingerprint of session scope,
 * policy and body. On a cache miss it calls request with reuseSession = true. request checks the
 * path against a fixed set, picks the session or selection, and retries once on an expired
 * session. It then confirms the service session did not change while the call ran. post makes the
 * HTTP call with fixed timeouts and turns any non-2xx status into a CatalogException.
 */
package com.zennoza.player.painel

import android.content.Context
import com.zennoza.player.ExpiringSingleFlight
import com.zennoza.player.ScopedDnsPolicy
import com.zennoza.player.ScopedHttpLimits
import com.zennoza.player.ScopedHttpTransport
import org.json.JSONArray
import org.json.JSONObject

object CatalogCurationClient {
    /**
     * Curation results live 5 * 60_000 = 300000 ms, five minutes; the artwork caches below keep
     * results only 20 seconds.
     */
    private val cache = ExpiringSingleFlight<String, JSONObject>(5 * 60_000L, 24)
    private val visibleArtworkCache = ExpiringSingleFlight<String, JSONObject>(20_000L, 24)
    private val collectionArtworkCache = ExpiringSingleFlight<String, JSONObject>(20_000L, 24)
    private val episodeArtworkCache = ExpiringSingleFlight<String, JSONObject>(20_000L, 24)
    fun clear() {
        cache.clear()
        visibleArtworkCache.clear()
        collectionArtworkCache.clear()
        episodeArtworkCache.clear()
    }

    fun load(account: String, groupId: String, candidates: List<JSONObject>, policy: String): JSONObject {
        // An empty candidate list returns an empty object before any session lookup.
        if (candidates.isEmpty()) return JSONObject()
        val session = P2Runtime.requireSession(account)
        // A blank gateway token gives an empty result instead of an unauthenticated request.
        if (session.gatewayToken.isBlank()) return JSONObject()
        val body = boundedCurationBody(groupId, candidates)
        // The key includes account and service-token scope, so results are never shared across
        // sessions or policies.
        val key = catalogFingerprint(catalogSessionScope(account, session.service.token) + ":$policy:$body")
        return cache.get(key) { request(account, "/v1/catalog/curation", body, reuseSession = true) }
    }

    fun loadCollectionArtwork(
        account: String, groupId: String, candidates: List<JSONObject>, policy: String,
    ): JSONObject {
        // Only 2 to 30 candidates are accepted, and each must carry a "collection" object; one
        // candidate, or 31, returns empty.
        if (candidates.size !in 2..30 || candidates.any { it.optJSONObject("collection") == null }) {
            return JSONObject()
        }
        val session = P2Runtime.requireSession(account)
        if (session.gatewayToken.isBlank()) return JSONObject()
        val body = boundedCurationBody(groupId, candidates)
        // If boundedCurationBody dropped any candidate, nothing is requested, so partial
        // collections never reach the gateway.
        if (body.getJSONArray("items").length() != candidates.size) return JSONObject()
        val key = catalogFingerprint(catalogSessionScope(account, session.service.token) + ":$policy:$body")
        return collectionArtworkCache.get(key) {
            request(account, "/v1/catalog/curation", body, reuseSession = true)
        }
    }

    fun loadEpisodeArtwork(
        account: String, groupId: String, series: JSONObject,
        episodes: List<JSONObject>, policy: String,
    ): JSONObject {
        // Episode batches must hold 1 to 100 items.
        if (episodes.isEmpty() || episodes.size > 100) return JSONObject()
        val session = P2Runtime.requireSession(account)
        if (session.gatewayToken.isBlank()) return JSONObject()
        val body = JSONObject().put("groupId", groupId).put("series", series)
            .put("episodes", JSONArray(episodes))
        // A serialized body over 60,000 UTF-8 bytes is rejected locally and returns empty.
        if (body.toString().toByteArray(Charsets.UTF_8).size > 60_000) {
            return JSONObject()
        }
        val key = catalogFingerprint(catalogSessionScope(account, session.service.token) + ":$policy:$body")
        return episodeArtworkCache.get(key) {
            request(account, "/v1/catalog/episode-artwork", body, reuseSession = true)
        }
    }

    fun loadVisibleArtwork(
        account: String, groupId: String, candidates: List<JSONObject>, policy: String,
    ): JSONObject {
        // More than four candidates throws IllegalArgumentException, unlike the other loaders,
        // which return an empty object.
        require(candidates.size <= 4)
        if (candidates.isEmpty()) return JSONObject()
        val session = P2Runtime.requireSession(account)
        if (session.gatewayToken.isBlank()) return JSONObject()
        val body = boundedCurationBody(groupId, candidates)
        val key = catalogFingerprint(catalogSessionScope(account, session.service.token) + ":$policy:$body")
        return visibleArtworkCache.get(key) {
            request(account, "/v1/catalog/curation", body, reuseSession = true)
        }
    }

    fun request(
        account: String, path: String, body: JSONObject,
        reuseSession: Boolean = false, selectionId: Long? = null,
    ): JSONObject {
        // A path outside this set throws IllegalArgumentException before any session work.
        require(path in setOf(
            "/v1/catalog/curation",
            "/v1/catalog/episode-artwork",
            "/v1/catalog/trailer",
            "/v1/discovery/trending-searches",
            "/v1/discovery/search-selection",
        ))
        // With a selectionId, the starting session comes from the selection; otherwise it comes
        // from the account session.
        val initial = selectionId?.let { P2Runtime.requireSelection(account, it) } ?: P2Runtime.requireSession(account)
        val session = if (reuseSession) initial else P2Runtime.ensureBillingSession(account)
        // The selection is checked again against the gateway token of the session actually used.
        selectionId?.let { P2Runtime.requireSelection(account, it, session.gatewayToken) }
        if (session.gatewayToken.isBlank()) return JSONObject()
        val response = try {
            post(P2Runtime.context, path, session.gatewayToken, body)
        } catch (error: CatalogException) {
            // Only session-expired errors are retried, once, and never when reuseSession is set,
            // so cached loaders see expiry as a thrown error.
            if (!error.sessionExpired || reuseSession) throw error
            selectionId?.let { P2Runtime.requireSelection(account, it) }
            // The stale token is passed so ensureBillingSession can replace it for the single
            // retry.
            val retry = P2Runtime.ensureBillingSession(account, session.gatewayToken)
            selectionId?.let { P2Runtime.requireSelection(account, it, retry.gatewayToken) }
            post(P2Runtime.context, path, retry.gatewayToken, body)
        }
        selectionId?.let { P2Runtime.requireSelection(account, it) }
        val current = P2Runtime.requireSession(account)
        // If the service token changed during the call, check throws IllegalStateException rather
        // than returning a response from another session.
        check(current.service.token == initial.service.token) { "A sessao mudou durante a consulta." }
        return response
    }

    private fun post(
        context: Context, path: String,
        token: String, body: JSONObject,
    ): JSONObject {
        // Interruption is checked before and after the network call, so cancelled loads throw
        // InterruptedException instead of returning data.
        if (Thread.currentThread().isInterrupted) throw InterruptedException("Catalog loading interrupted")
        val response = ScopedHttpTransport.forContext(context).request(
            address = "https://catalog-gateway.example".trimEnd('/') + path,
            policy = ScopedDnsPolicy.gateway(),
            method = "POST",
            headers = mapOf("Authorization" to "Bearer $token"),
            jsonBody = body,
            limits = ScopedHttpLimits(
                connectMs = 2000,
                readMs = 5000,
                callMs = 7000,
                requestBytes = 60000,
            ),
        )
        // Any status outside 200..299, such as 404, becomes a CatalogException carrying that
        // status.
        if (response.status !in 200..299) {
            throw CatalogException("Metadados indisponiveis.", statusCode = response.status)
        }
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("Catalog loading interrupted")
        }
        // The response text must parse as a JSON object, or JSONObject throws JSONException.
        return JSONObject(response.text)
    }
}
