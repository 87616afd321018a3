/*
 * Matches stored rows to the authorized catalog by kind:id and swaps in the catalog's item. The
 * result is deferred when a row is dropped, so three stored and two matched gives true. The
 * pending indicator shows only while loading with an empty catalog.
 */
package com.zennoza.player.painel

fun resolvedContinueWatching(
    stored: List<ContinueWatchingEntry>,
    authorized: List<CatalogItem>,
    deferred: Boolean = false
): ContinueWatchingResult {
    val lookup = authorized.associateBy { "${it.kind}:${it.id}" }
    val entries = stored.mapNotNull { entry ->
        lookup["${entry.item.kind}:${entry.item.id}"]?.let { entry.copy(item = it) }
    }
    return ContinueWatchingResult(entries, deferred || entries.size < stored.size)
}

fun showContinueWatchingPending(
    authorizedCount: Int,
    loading: Boolean
): Boolean = loading && authorizedCount == 0
