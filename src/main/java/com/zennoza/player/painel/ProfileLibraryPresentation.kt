/*
 * Decides which saved profile-library references show on editorial home groups, and schedules
 * which unresolved references get fetched. Every reference is keyed as kind:id. A reference is
 * unresolved when its key is not among the authorized items. Resolution runs either as
 * cursor-driven cycles over the distinct references or as batches of 12 that skip keys already
 * attempted. Editorial groups are recognised by a normalized group id or title, and each maps to
 * allowed kinds. Matching items are then taken from the home lists first and from rehydrated
 * results second.
 */
package com.zennoza.player.painel

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

internal const val PROFILE_LIBRARY_RESOLUTION_BATCH_SIZE = 12
internal const val PROFILE_LIBRARY_RESOLUTION_CYCLE_LIMIT = 36

private val EDITORIAL_LIBRARY_GROUP_IDS = setOf(
    "DESTAQUES",
    "FILMES",
    "SERIES",
    "KIDS",
    "INFANTIL",
    "ANIME",
    "ANIMES"
)

/**
 * Only DESTAQUES, FILMES and SERIES return true. The other editorial ids and unmatched homes
 * (null) return false.
 */
internal fun editorialLibraryUsesGlobalKindScope(home: GroupHome): Boolean {
    return editorialLibraryGroupId(home) in setOf("DESTAQUES", "FILMES", "SERIES")
}

/**
 * A null library gives the label with no count. Otherwise it counts saved references of kind
 * "live", duplicates included.
 */
internal fun liveFavoritesLabel(library: ProfileLibrary?): String {
    if (library == null) return "★  FAVORITOS"
    val channels = library.saved.count { reference -> reference.kind == "live" }
    return "★  FAVORITOS  ($channels)"
}

/**
 * Decomposes to NFD and strips combining marks so accented forms match, e.g. "Séries" becomes
 * "SERIES". Locale.ROOT keeps the uppercasing independent of the device locale.
 */
private fun normalizedLibraryHomeTitle(value: String): String {
    return Pattern.compile("\\p{M}+")
        .matcher(Normalizer.normalize(value, Normalizer.Form.NFD))
        .replaceAll("")
        .trim()
        .uppercase(Locale.ROOT)
}

internal fun profileLibraryItemKey(item: CatalogItem): String {
    return "${item.kind}:${item.id}"
}

/**
 * Example: with 20 unresolved references, 3 of them already attempted, it returns the first 12 of
 * the remaining 17 in reference order. Once every key has been attempted it returns an empty list.
 */
internal fun profileLibraryResolutionBatch(
    references: List<CatalogItem>,
    authorized: Collection<CatalogItem>,
    attemptedItemKeys: Collection<String> = emptySet()
): List<CatalogItem> {
    val alreadyAttempted = attemptedItemKeys.toHashSet()
    return unresolvedProfileLibraryReferences(references, authorized)
        .filterNot { reference -> profileLibraryItemKey(reference) in alreadyAttempted }
        .take(PROFILE_LIBRARY_RESOLUTION_BATCH_SIZE)
}

/**
 * Passes the error through only while no library is loaded. With a library present the result is
 * null.
 */
internal fun blockingProfileLibraryError(library: ProfileLibrary?, error: String?): String? {
    return error.takeIf { library == null }
}

/**
 * The group id is checked first. The title is consulted only when the id is not an editorial id.
 */
private fun editorialLibraryGroupId(home: GroupHome): String? {
    val normalizedGroupId = normalizedLibraryHomeTitle(home.groupId)
    if (normalizedGroupId in EDITORIAL_LIBRARY_GROUP_IDS) return normalizedGroupId
    val normalizedTitle = normalizedLibraryHomeTitle(home.title)
    return normalizedTitle.takeIf { it in EDITORIAL_LIBRARY_GROUP_IDS }
}

/**
 * Output follows reference order, and repeated keys are dropped. References found in neither map
 * are omitted, so an unmatched home yields an empty list.
 */
internal fun editorialLibraryItems(
    home: GroupHome,
    references: List<CatalogItem>,
    rehydrated: Collection<CatalogItem>
): List<CatalogItem> {
    val allowedKinds = editorialLibraryKinds(home)
    val homeItems = (home.recent + home.featured + home.hero)
        .filter { item -> item.kind in allowedKinds }
        .associateBy(::profileLibraryItemKey)
    val resolvedItems = rehydrated
        .filter { item -> item.kind in allowedKinds }
        .associateBy(::profileLibraryItemKey)

    // Items already on the home screen take precedence over rehydrated ones.
    return references
        .asSequence()
        .filter { reference -> reference.kind in allowedKinds }
        .distinctBy(::profileLibraryItemKey)
        .mapNotNull { reference ->
            homeItems[profileLibraryItemKey(reference)] ?: resolvedItems[profileLibraryItemKey(reference)]
        }
        .toList()
}

/**
 * DESTAQUES, KIDS, INFANTIL, ANIME and ANIMES allow both kinds, FILMES allows only vod and SERIES
 * only series. Non-editorial homes get an empty set.
 */
internal fun editorialLibraryKinds(home: GroupHome): Set<String> {
    return when (editorialLibraryGroupId(home)) {
        "DESTAQUES", "KIDS", "INFANTIL", "ANIME", "ANIMES" -> setOf("vod", "series")
        "FILMES" -> setOf("vod")
        "SERIES" -> setOf("series")
        else -> emptySet()
    }
}

/**
 * AUTHORIZED needs the item's key to equal the reference's key, and a mismatched item falls
 * through to the loading checks. Loading takes precedence over retryable.
 */
internal fun profileLibraryReferenceState(
    reference: CatalogItem,
    item: CatalogItem?,
    isLoading: Boolean,
    isRetryable: Boolean
): ProfileLibraryReferenceState {
    return when {
        item != null && profileLibraryItemKey(item) == profileLibraryItemKey(reference) ->
            ProfileLibraryReferenceState.AUTHORIZED
        isLoading -> ProfileLibraryReferenceState.LOADING
        isRetryable -> ProfileLibraryReferenceState.RETRYABLE
        else -> ProfileLibraryReferenceState.UNAVAILABLE
    }
}

/**
 * Scans distinct references from the cursor and collects up to limit unauthorized ones, never
 * wrapping within one call. Example: 50 references, cursor 40, limit 36, none authorized: it
 * selects 10, the offset reaches 50, and nextCursor becomes 0.
 */
internal fun profileLibraryResolutionCycle(
    references: List<CatalogItem>,
    authorized: Collection<CatalogItem>,
    cursor: Int = 0,
    limit: Int = PROFILE_LIBRARY_RESOLUTION_CYCLE_LIMIT
): ProfileLibraryResolutionCycle {
    val universe = references.distinctBy(::profileLibraryItemKey)
    if (universe.isEmpty()) return ProfileLibraryResolutionCycle(emptyList(), nextCursor = 0)
    // A cursor outside the current indices, such as one left after the list shrank, restarts the
    // scan at 0.
    val start = cursor.takeIf { it in universe.indices } ?: 0
    // A non-positive limit selects nothing and keeps the normalized cursor.
    if (limit <= 0) return ProfileLibraryResolutionCycle(emptyList(), start)
    val authorizedKeys = authorized.mapTo(HashSet(), ::profileLibraryItemKey)
    val selected = ArrayList<CatalogItem>(minOf(limit, universe.size))
    var offset = start
    while (offset < universe.size && selected.size < limit) {
        val candidate = universe[offset]
        if (profileLibraryItemKey(candidate) !in authorizedKeys) selected += candidate
        offset += 1
    }
    // The cursor wraps back to the start once the whole list has been scanned.
    return ProfileLibraryResolutionCycle(selected, nextCursor = offset.takeIf { it < universe.size } ?: 0)
}

/**
 * Keeps the first occurrence of each key, in reference order.
 */
internal fun unresolvedProfileLibraryReferences(
    references: List<CatalogItem>,
    authorized: Collection<CatalogItem>
): List<CatalogItem> {
    val resolvedKeys = authorized.mapTo(HashSet(), ::profileLibraryItemKey)
    return references
        .distinctBy(::profileLibraryItemKey)
        .filter { reference -> profileLibraryItemKey(reference) !in resolvedKeys }
}
