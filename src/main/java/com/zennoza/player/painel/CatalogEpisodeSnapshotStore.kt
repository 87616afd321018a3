/*
 * Keeps a bounded, persisted map from 64-character lowercase hex keys to episode snapshots. The
 * map is read once from a JSON array string and rewritten whole on each change. load must run
 * before observe will do anything, and it drops malformed, out-of-range or expired entries.
 * observe merges a new sighting through observeEpisodeSnapshot, rebuilds and evicts the map,
 * encodes it, writes it and republishes it. peek reads the volatile published copy without taking
 * the lock.
 */
package com.zennoza.player.painel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * read and write are the persistence hooks; maximum is clamped to 0..256 wherever it is used, so a
 * larger value still caps at 256.
 */
internal class CatalogEpisodeSnapshotStore(
    private val read: () -> String?,
    private val write: (String) -> Unit,
    private val maximum: Int = 256,
) {
    private var loaded = false
    /**
     * Insertion-ordered working map, touched only under the lock; its order decides which entries
     * are evicted first.
     */
    private val values = linkedMapOf<String, EpisodeSnapshot>()
    @Volatile
    private var visible: Map<String, EpisodeSnapshot> = emptyMap()

    @Synchronized
    fun load(now: Long) {
        // Only the first call reads storage; later calls return at once even if that read was
        // rejected and left the store empty.
        if (loaded) return
        loaded = true
        val raw = read().orEmpty()
        // Oversized input is ignored as a whole, leaving the store empty.
        if (raw.length > 120000) return
        val items = runCatching { JSONArray(raw) }.getOrNull() ?: return
        repeat(items.length().coerceAtMost(maximum.coerceIn(0, 256))) { index ->
            val item = items.optJSONObject(index) ?: return@repeat
            val key = item.optString("key")
            if (!key.matches(Regex("[a-f0-9]{64}"))) return@repeat
            val highest = loadCoordinates(item, "high") ?: return@repeat
            val available = loadCoordinates(item, "available") ?: return@repeat
            val observedAt = (item.opt("observedAt") as? Number)?.toLong() ?: return@repeat
            // Entries must fall inside the 90-day window and must not lie in the future; for
            // example, an observedAt one hour after now is dropped.
            if (now - EPISODE_SNAPSHOT_TTL > observedAt || observedAt > now) return@repeat
            // An available episode beyond the recorded highest is inconsistent, so the entry is
            // skipped.
            if (compareEpisode(available, highest) > 0) return@repeat
            var newAt = (item.opt("newAt") as? Number)?.toLong()
            if (newAt != null && (now - EPISODE_NEW_TTL > newAt || newAt > now)) newAt = null
            var newEpisode = loadCoordinates(item, "new")
            if (newEpisode != null && compareEpisode(newEpisode, highest) > 0) newEpisode = null
            val newKind = when {
                // A missing newKind counts as episode; season needs a new episode with a season
                // above zero, and any other value yields null.
                !item.has("newKind") || item.opt("newKind") == "episode" -> EpisodeNovelty.EPISODE
                item.opt("newKind") == "season" && (newEpisode?.season ?: 0) > 0 -> EpisodeNovelty.SEASON
                else -> null
            }
            // A novelty timestamp without a usable episode and kind is cleared, so no new badge
            // can come from it.
            if (newAt != null && (newEpisode == null || newKind == null)) newAt = null
            // Earliest plausible timestamp: 2000-01-01T00:00:00Z
            val nativeAddedAt = (item.opt("nativeAddedAtMs") as? Number)?.toLong()
                ?.takeIf { it >= 946684800000L && it <= now }
            // A later duplicate key in the array overwrites the earlier one.
            values[key] = EpisodeSnapshot(
                highest = highest,
                available = available,
                observedAt = observedAt,
                newAt = newAt,
                newEpisode = newEpisode,
                newKind = newKind ?: EpisodeNovelty.EPISODE,
                nativeAddedAtMs = nativeAddedAt,
            )
        }
        visible = values.toMap()
    }

    @Synchronized
    @Throws(JSONException::class)
    fun observe(
        key: String,
        coordinates: NativeEpisodeCoordinates?,
        newAt: Long?,
        now: Long,
        nativeAddedAt: Long? = null,
        current: () -> Boolean,
    ): Boolean {
        require(key.matches(Regex("[a-f0-9]{64}")))
        // Nothing is stored before load, or when current() reports that the caller is no longer
        // current.
        if (!loaded || !current()) return false
        val previous = peek(key, now)
        val updated = observeEpisodeSnapshot(previous, coordinates, newAt, now, nativeAddedAt) ?: return false
        // An unchanged snapshot skips both the write and the republish.
        if (updated == previous) return false
        if (!current()) return false
        // The result is whether the label or the recentCatalogAddition result differs between the
        // old and the new snapshot.
        val newBadgeState = episodeSnapshotLabel(previous, now) != episodeSnapshotLabel(updated, now) ||
            previous?.nativeAddedAtMs.recentCatalogAddition(now) != updated.nativeAddedAtMs.recentCatalogAddition(now)
        val snapshot = buildMap {
            // Expired or future-dated entries are dropped while copying.
            this@CatalogEpisodeSnapshotStore.values.forEach { (entryKey, snapshot) ->
                if (now - EPISODE_SNAPSHOT_TTL <= snapshot.observedAt && snapshot.observedAt <= now) {
                    put(entryKey, snapshot)
                }
            }
            // Removing the key first moves it to the end of the insertion order, so it becomes the
            // newest entry and the last to be evicted.
            remove(key)
            put(key, updated)
            // Oldest entries are evicted until the size fits; with 256 stored keys plus a new one,
            // the first key goes.
            while (size > maximum.coerceIn(0, 256)) {
                remove(keys.first())
            }
        }
        val encoded = JSONArray(snapshot.map { (entryKey, snapshot) ->
            JSONObject()
                .put("key", entryKey)
                .put("highS", snapshot.highest.season)
                .put("highE", snapshot.highest.episode)
                .put("availableS", snapshot.available.season)
                .put("availableE", snapshot.available.episode)
                .put("observedAt", snapshot.observedAt)
                .apply {
                    // Optional fields are written only when present; newKind is written only with
                    // a full novelty, and load treats its absence as episode.
                    snapshot.newAt?.let { put("newAt", it) }
                    snapshot.newEpisode?.let { put("newS", it.season); put("newE", it.episode) }
                    if (snapshot.newAt != null && snapshot.newEpisode != null) {
                        put("newKind", snapshot.newKind.wireValue)
                    }
                    snapshot.nativeAddedAtMs?.let { put("nativeAddedAtMs", it) }
                }
        })
        // current() is checked again just before writing, so a stale caller neither persists nor
        // publishes.
        if (!current()) return false
        write(encoded.toString())
        // Memory changes only after write returns; if write throws, the previous state stays in
        // place.
        values.clear()
        values.putAll(snapshot)
        visible = values.toMap()
        return newBadgeState
    }

    private fun loadCoordinates(item: JSONObject, prefix: String): NativeEpisodeCoordinates? {
        val season = item.opt("${prefix}S") as? Number ?: return null
        val episode = item.opt("${prefix}E") as? Number ?: return null
        // Rejects fractional numbers, for example 2.5 as a season.
        if (season.toDouble() != season.toInt().toDouble() || episode.toDouble() != episode.toInt().toDouble()) return null
        // Seasons may be 0, while episodes start at 1.
        return NativeEpisodeCoordinates(season.toInt(), episode.toInt()).takeIf { it.season in 0..999 && it.episode in 1..9999 }
    }

    fun peek(key: String, now: Long): EpisodeSnapshot? {
        val snapshot = visible[key] ?: return null
        // Expired or future entries read as absent, though they stay in the map until the next
        // observe.
        return snapshot.takeIf { now - EPISODE_SNAPSHOT_TTL <= it.observedAt && it.observedAt <= now }
    }
}
