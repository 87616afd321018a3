/*
 * Finds the live channel to zap to by grouping live channels into families with a caller-supplied
 * key and stepping to a neighbouring family that offers the current stream quality. The context
 * and sports variants only choose the channel list for this shared walk. The context variant first
 * checks that the browse context applies. The sports variant resolves queue references against the
 * catalog. Quality is read from the stream quality field, falling back to the title.
 */
package com.zennoza.player.painel

import com.zennoza.player.painel.LivePlayerBrowseContextKt.appliesTo

internal fun adjacentLiveChannelForZap(
    sourceChannels: List<CatalogItem>,
    current: CatalogItem,
    direction: Int,
    familyKey: (String?) -> String,
    canSelect: (CatalogItem) -> Boolean = { true },
): CatalogItem? {
    // A zero direction means no move, and only live items with a non-blank id can take part.
    if (direction == 0 || current.kind != "live" || current.id.isBlank()) return null

    // Without a recognisable quality there is nothing to match against, so zapping stops.
    val currentQuality = liveChannelZapQuality(current) ?: return null
    val currentFamily = familyKey(current.title).takeIf(String::isNotBlank) ?: return null
    val livePool = sourceChannels
        .filter { it.kind == "live" && it.id.isNotBlank() }
        .distinctBy { it.id }

    // The current item must appear in this source list, and its listed title must map to the same
    // family.
    val currentSource = livePool.firstOrNull { it.id == current.id } ?: return null
    if (familyKey(currentSource.title) != currentFamily || !canSelect(currentSource)) return null

    // groupBy keeps families in first-seen order, so wrap-around follows the source list order,
    // and blank family keys are dropped.
    val familyGroups = livePool
        .groupBy { familyKey(it.title) }
        .filterKeys(String::isNotBlank)
        .entries
        .toList()
    val currentIndex = familyGroups.indexOfFirst { it.key == currentFamily }
    // A single family leaves nothing to move to.
    if (currentIndex < 0 || familyGroups.size < 2) return null

    // Walk the other families in the zap direction, wrapping around, and take the first
    // selectable channel that has the same quality as the current one.
    val step = if (direction >= 0) 1 else -1
    // Adding size keeps the index non-negative, e.g. size 4, index 0, step -1, offset 0 gives (0 -
    // 1 + 4) % 4 = 3, the last family.
    repeat(familyGroups.size - 1) { offset ->
        val nextIndex = (currentIndex + step * (offset + 1) + familyGroups.size) % familyGroups.size
        val family = familyGroups[nextIndex].value
        // Within a family the first matching channel in source order wins.
        val sameQuality = family.firstOrNull { channel ->
            liveChannelZapQuality(channel) == currentQuality && canSelect(channel)
        }
        if (sameQuality != null) return sameQuality
    }
    return null
}

internal fun adjacentLiveContextChannelForZap(
    context: LivePlayerBrowseContext?,
    categoryKey: String,
    subcategoryKey: String?,
    current: CatalogItem,
    direction: Int,
    familyKey: (String?) -> String,
    canSelect: (CatalogItem) -> Boolean = { true },
): CatalogItem? {
    if (context == null || !appliesTo(context, categoryKey, subcategoryKey, current, familyKey)) return null
    // The context's own channel list is the pool, not the full catalog.
    return adjacentLiveChannelForZap(context.channels, current, direction, familyKey, canSelect)
}

internal fun adjacentSportsChannelForZap(
    queue: SportsPlaybackQueue,
    catalogItems: List<CatalogItem>,
    current: CatalogItem,
    direction: Int,
    familyKey: (String?) -> String,
    canSelect: (CatalogItem) -> Boolean = { true },
): CatalogItem? {
    // References that do not resolve to a catalog item are dropped.
    val queueChannels = queue.channels.mapNotNull { reference ->
        resolvedSportsChannel(catalogItems, reference)
    }
    return adjacentLiveChannelForZap(queueChannels, current, direction, familyKey, canSelect)
}

internal fun liveChannelMatchesZapQuality(item: CatalogItem, requestedQuality: String?): Boolean {
    // A null request accepts any item, while a non-live item or an unrecognised label is rejected.
    if (requestedQuality == null) return true
    if (item.kind != "live") return false
    val expected = streamQualityLabel(requestedQuality) ?: return false
    return liveChannelZapQuality(item) == expected
}

internal fun liveChannelZapQuality(item: CatalogItem): String? =
    streamQualityLabel(item.streamQuality.orEmpty()) ?: streamQualityLabel(item.title)
