/*
 * Keeps catalog metadata JSON per item in a size-bounded, insertion-ordered map, and every public
 * method locks on the instance. The remember methods first narrow the authorized items to
 * candidates indexed by id and kind. rememberArtwork then matches response metadata entries to
 * those candidates, sanitizes them and merges them into what is stored. Lookups use a composite
 * key built from kind, id, title and year, so an item whose title or year changes misses its
 * earlier entry.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal class CatalogArtworkStore(private val maximum: Int = 400) {
    /**
     * Insertion order drives eviction. Overwriting an existing key keeps its original position, so
     * a refreshed entry is still evicted as if it were old.
     */
    private val values = linkedMapOf<String, org.json.JSONObject>()

    @Synchronized
    operator fun get(item: ContentItem) = values[key(item)]

    /**
     * This needs images plus a tmdbOverview that is a non-blank String. A missing entry or a
     * non-string overview yields false.
     */
    @Synchronized
    fun hasDetails(item: ContentItem) = hasCatalogMetadataImages(values[key(item)]) && values[key(item)]?.opt("tmdbOverview") is String && values[key(item)]?.opt("tmdbOverview").let { (it as String).isNotBlank() }

    @Synchronized
    fun hasImages(item: ContentItem) = hasCatalogMetadataImages(values[key(item)])

    @Synchronized
    fun get(item: CatalogItem) = values[key(item)]

    @Synchronized
    fun hasDetails(item: CatalogItem, requireRating: Boolean = false) = catalogMetadataDetailsReady(item, values[key(item)], requireRating)

    @Synchronized
    fun hasImages(item: CatalogItem) = hasCatalogMetadataImages(values[key(item)])

    @Synchronized
    fun clear() = values.clear()

    @Synchronized
    fun remember(authorized: List<ContentItem>, response: org.json.JSONObject): Boolean {
        // Only unrestricted vod and series items qualify. Numeric ids become strings so they can
        // match the response entry ids, and duplicate id and kind pairs keep the last item.
        val candidates = authorized
            .filter { !it.restricted && contentKind(it) in setOf("vod", "series") }
            .map { item -> CatalogItem(item.id.toString(), contentKind(item), "", item.name, "", "", providerYear = item.year) }
            .associateBy { candidateKey(it.id, it.kind) }
        return rememberArtwork(candidates, response)
    }

    @Synchronized
    fun rememberMembers(authorized: List<CatalogItem>, response: org.json.JSONObject): Boolean {
        // Only vod members whose id contains ':' and passes validProfileContentIdentity are
        // accepted.
        val candidates = authorized
            .filter { it.kind == "vod" && validProfileContentIdentity(it.kind, it.id) && it.id.contains(':') }
            .associateBy { candidateKey(it.id, it.kind) }
        return rememberArtwork(candidates, response)
    }

    private fun rememberArtwork(candidates: Map<String, CatalogItem>, response: org.json.JSONObject): Boolean {
        var changed = false
        // A response without a metadata array leaves the store untouched and reports no change.
        val metadata = response.optJSONArray("metadata") ?: return false
        // At most 120 entries are examined. If a response holds 150, the last 30 are ignored.
        for (i in 0 until minOf(metadata.length(), 120)) {
            val entry = metadata.optJSONObject(i) ?: continue
            val item = candidates[candidateKey(entry.optString("id"), entry.optString("kind"))] ?: continue
            val sanitized = sanitizedCatalogMetadata(item, entry) ?: continue
            // A maximum of zero or less stores nothing, yet the loop still runs.
            if (maximum <= 0) continue
            val merged = mergeCatalogMetadata(values[key(item)], sanitized)
            // Changes are detected by comparing serialized JSON. On a first insert the stored
            // value is null, which never equals the merged string, so changed becomes true.
            if (values[key(item)]?.toString() != merged.toString()) changed = true
            values[key(item)] = merged
            // With maximum 400, storing a 401st key removes the earliest-inserted key.
            while (values.size > maximum) values.remove(values.keys.first())
        }
        return changed
    }

    // Vod members are also keyed by their parent title.
    private fun key(item: CatalogItem) = listOf(item.kind, item.id, item.title, item.providerYear?.toString().orEmpty()).let { base -> if (item.kind == "vod" && item.id.contains(':')) listOf(item.parentTitle.orEmpty()) + base else base }.joinToString("\u0000")
    /**
     * ContentItem keys never get the parent-title prefix, and the NUL separator keeps adjacent
     * fields from running together.
     */
    private fun key(item: ContentItem) = listOf(contentKind(item), item.id.toString(), item.name, item.year?.toString().orEmpty()).joinToString("\u0000")
}
