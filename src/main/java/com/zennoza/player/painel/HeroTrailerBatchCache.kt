/*
 * Keeps at most twelve trailer maps by key, each with its store time and a one-shot refresh flag.
 * getResult drops stale batches as it reads them and filters out trailers past expiry or beyond the
 * lease that safeHeroTrailer allows.
 * claimRefresh builds on getResult, so only a live batch can hand out its refresh, and only once
 * per put.
 */
package com.zennoza.player.painel

internal class HeroTrailerBatchCache {
    data class Batch(
        val at: Long,
        val values: Map<String, HeroTrailerRef>,
        var refreshPending: Boolean
    )

    private val batches = LinkedHashMap<String, Batch>()

    fun clear() = batches.clear()

    fun get(key: String, now: Long): Map<String, HeroTrailerRef>? =
        getResult(key, now)?.trailers

    fun getResult(key: String, now: Long): HeroTrailerBatchResult? {
        val batch = batches[key] ?: return null
        // A batch is only valid for two minutes after it was stored
        if (now < batch.at || now - batch.at >= 120_000L) {
            batches.remove(key)
            return null
        }
        // Keep trailers that have not expired and expire within 30 minutes
        val trailers = batch.values.filterValues {
            it.expiresAt > now && it.expiresAt - now <= HERO_TRAILER_MAX_LEASE_MS
        }
        return HeroTrailerBatchResult(
            trailers = trailers,
            refreshEligible = batch.refreshPending,
            accepted = true
        )
    }

    fun put(
        key: String,
        values: Map<String, HeroTrailerRef>,
        at: Long,
        refreshPending: Boolean = false
    ) {
        // Removing first moves a re-put key to the end of insertion order, so the first key is
        // always the least recently stored.
        batches.remove(key)
        batches[key] = Batch(at = at, values = values.toMap(), refreshPending = refreshPending)
        // Evict the oldest batches beyond twelve entries
        while (batches.size > 12) {
            batches.remove(batches.keys.first())
        }
    }

    fun claimRefresh(key: String, now: Long): Boolean {
        val result = getResult(key, now) ?: return false
        if (!result.refreshEligible) return false
        // Clearing the flag makes later claims return false until a new put sets it again.
        batches[key]?.refreshPending = false
        return true
    }
}
