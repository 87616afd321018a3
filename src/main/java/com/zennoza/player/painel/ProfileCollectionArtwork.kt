/*
 * Checks whether a profile collection's VOD artwork metadata is still missing, and picks which
 * parent content items to check. Parent selection turns authorized catalog entries into parents.
 * The missing check then consults detail state through the supplied callbacks.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import com.zennoza.player.PlaybackSource
import org.json.JSONObject

fun profileCollectionArtworkMissing(
    parent: ContentItem,
    candidate: JSONObject,
    hasDetails: (CatalogItem, Boolean) -> Boolean
): Boolean {
    val metadataCandidates = vodCollectionMetadataCandidates(parent, candidate)
    // When collection candidates exist, only they are checked, with the flag set to true, and
    // sources are ignored.
    if (metadataCandidates.isNotEmpty()) return metadataCandidates.any { !hasDetails(it.first, true) }
    // Fallback: a source counts only if it lacks details and still has a metadata candidate.
    return selectableVodSources(parent).any { source: PlaybackSource ->
        !hasDetails(vodSourceItem(parent, source), false) && vodSourceMetadataCandidate(parent, source, candidate) != null
    }
}

/**
 * Scans at most the first 100 authorized items and returns at most 3 parents. The sequence is
 * lazy, so needsMetadata stops being called once three are found.
 */
fun profileCollectionArtworkParents(
    authorized: List<CatalogItem>,
    currentParent: (Long) -> ContentItem?,
    needsMetadata: (ContentItem) -> Boolean = { true },
    publicCurationOrigin: (ContentItem) -> Boolean
): List<ContentItem> = authorized.asSequence()
    .take(100)
    .filter { it.kind == "vod" }
    .mapNotNull { member ->
        val identity = parseCatalogItemIdentity(member.id) ?: return@mapNotNull null
        // Only identities that carry a source id can be resolved to a parent
        identity.sourceId ?: return@mapNotNull null
        // Restricted parents are dropped. Duplicates are removed before filtering, so mapped ids
        // A, A, B, C, D yield A, B, C if all pass.
        currentParent(identity.contentId)?.takeIf { parent ->
            !parent.restricted && matchesNativeArtworkIdentity(member, parent)
        }
    }
    .distinctBy(ContentItem::id)
    .filter(publicCurationOrigin)
    .filter(needsMetadata)
    .take(3)
    .toList()
