/*
 * Copies date evidence from a primary item onto the current one, but only when both describe the
 * same vod or series entry and the native metadata is complete; otherwise the current item is
 * returned unchanged. sameNativeCatalogMetadataInput checks equality while ignoring those two date
 * fields.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal fun mergeNativeCatalogDateEvidence(
    primary: ContentItem?,
    current: ContentItem,
    nativeMetadataComplete: Boolean,
    nowMs: Long = System.currentTimeMillis()
): ContentItem {
    val metadataMatches = primary != null &&
        nativeMetadataComplete &&
        primary.id == current.id &&
        primary.name == current.name &&
        primary.year == current.year &&
        contentKind(primary) == contentKind(current) &&
        primary.restricted == current.restricted &&
        contentKind(current) in setOf("vod", "series")
    if (!metadataMatches) return current

    // Only timestamps from 2000-01-01 UTC up to now count as evidence
    fun evidence(vararg values: Long?): List<Long> =
        values.mapNotNull { value ->
            value?.takeIf { epochMs -> epochMs in 946_684_800_000L..nowMs }
        }

    // addedAtMs takes primary's valid value before current's, and episodeUpdatedAtMs takes the
    // later valid one. A primary value of 0 falls outside the range, so current's value is used.
    return current.copy(
        addedAtMs = evidence(primary?.addedAtMs, current.addedAtMs).firstOrNull() ?: current.addedAtMs,
        episodeUpdatedAtMs = evidence(primary?.episodeUpdatedAtMs, current.episodeUpdatedAtMs).maxOrNull()
            ?: current.episodeUpdatedAtMs
    )
}

/**
 * A null receiver gives false.
 */
internal fun ContentItem?.sameNativeCatalogMetadataInput(current: ContentItem): Boolean =
    this != null &&
        copy(addedAtMs = current.addedAtMs, episodeUpdatedAtMs = current.episodeUpdatedAtMs) == current
