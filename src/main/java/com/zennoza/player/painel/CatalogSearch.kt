/*
 * Normalizes catalog titles and queries, ranks or filters content items against a query, and
 * decides which paged blocks still need a continuation fetch. Every comparison first passes both
 * sides through catalogSearchText, so ranking, matching and filtering share one normalized form.
 * Continuation candidates are ordered and deduplicated first. Their cached pages are then narrowed
 * to unrestricted items of the kind expected for their section. finishCatalogSearch turns the
 * collected items and an optional failure into a result or a rethrow, and catalogSearchDiagnostic
 * reports provider outcomes with clamped counts.
 */
package com.zennoza.player.painel

import com.zennoza.player.ApiException
import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

private val CATALOG_SEARCH_INSIGNIFICANT_TOKENS = setOf(
    "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", ""
)

internal fun catalogSearchText(value: String): String =
    showcaseName(value)
        .replace(Regex(""), " ")
        .trim()
        .replace(Regex(""), " ")

/** Lower ranks are closer matches; empty input ranks last. */
private fun normalizedCatalogSearchRank(source: String, query: String): Int {
    // Returning 4 here equals the no-match branch, so an empty title or query sorts after every
    // real match.
    if (source.isEmpty() || query.isEmpty()) return 4
    return when {
        source == query -> 0
        source.startsWith("$query ") -> 1
        // Rank 2 means the query equals one whole split token of the source, while rank 3 accepts
        // any substring hit.
        query in source.split(*charArrayOf()) -> 2
        query in source -> 3
        else -> 4
    }
}

internal fun catalogSearchRank(title: String, query: String): Int =
    normalizedCatalogSearchRank(catalogSearchText(title), catalogSearchText(query))

/**
 * An empty normalized query never matches, even though every string contains the empty string.
 */
internal fun catalogSearchMatches(title: String, query: String): Boolean {
    val normalizedQuery = catalogSearchText(query)
    return normalizedQuery.isNotEmpty() &&
        catalogSearchText(title).contains(normalizedQuery)
}

/**
 * Picks the longest token that survives the length and token filter, but only when at least two
 * survive. Ties go to the earlier token: with tokens "abc", "abcde" and "vwxyz", the result is
 * "abcde". Null means there is no usable variant, including when the choice equals the whole
 * normalized query.
 */
internal fun catalogSearchProviderVariant(query: String): String? {
    val normalizedQuery = catalogSearchText(query)
    val significant = normalizedQuery
        .split(*charArrayOf())
        .filter { it.length >= 3 && it !in CATALOG_SEARCH_INSIGNIFICANT_TOKENS }
    if (significant.size < 2) return null
    return significant.withIndex()
        .sortedWith(
            compareByDescending<IndexedValue<String>> { it.value.length }
                .thenBy { it.index }
        )
        .firstOrNull()
        ?.value
        ?.takeIf { it != normalizedQuery }
}

/** Builds a diagnostic payload with bounded counts and no query, title, URL or response body. */
internal fun catalogSearchDiagnostic(
    received: Int,
    accepted: Int,
    failure: Exception?,
    partial: Boolean
): JSONObject {
    // Only ApiException and CatalogException supply a status code, and every other failure leaves
    // it null.
    val code = when (failure) {
        is ApiException -> failure.code
        is CatalogException -> failure.statusCode
        else -> null
    }
    // 401 is tested before the general HTTP range so it is reported as "session". Codes outside
    // 100..599 fall through to the exception-type checks.
    val type = when {
        code == 401 -> "session"
        code != null && code in 100..599 -> "http"
        failure is IOException -> "network"
        failure is IllegalArgumentException || failure is JSONException -> "invalid"
        else -> "unknown"
    }
    // Received is clamped first and accepted is clamped to that result, so accepted never exceeds
    // received. For example, received 250 and accepted 180 both become 100.
    val boundedReceived = received.coerceIn(0, 100)
    return JSONObject()
        .put("stage", "provider")
        .put("outcome", if (failure == null) "success" else if (partial) "partial" else "failed")
        .put("received", boundedReceived)
        .put("accepted", accepted.coerceIn(0, boundedReceived))
        .put("type", type)
        .put("code", code?.takeIf { it in 0..999 }?.toString().orEmpty())
}

/** Keeps candidates that still need a continuation, without duplicates, in a stable order. */
internal fun orderedCatalogSearchContinuations(
    candidates: Collection<CatalogSearchContinuationCandidate>,
    query: String
): List<CatalogSearchContinuationCandidate> =
    candidates
        .asSequence()
        .filter { catalogSearchContinuationNeeded(it.block, query) }
        .distinctBy { Triple(it.section, it.block.id, it.block.href) }
        .sortedWith(
            compareBy<CatalogSearchContinuationCandidate> { it.section }
                .thenBy { it.block.id }
                .thenBy { it.block.name }
                .thenBy { it.block.href }
                .thenBy { it.tile }
        )
        .toList()

/**
 * An item is kept if its cache key came back in the response or if its name matches the trimmed
 * query.
 */
internal fun catalogSearchResponseMatches(
    item: ContentItem,
    responseKeys: Set<CatalogCacheKey>,
    query: String
): Boolean =
    catalogCacheKey(item) in responseKeys || catalogSearchMatches(item.name, query.trim())

/** A continuation is needed only when its first page cannot prove whether a relevant item exists. */
internal fun catalogSearchContinuationNeeded(
    block: ContentBlock,
    query: String
): Boolean =
    block.href.isNotBlank() && block.items.none { catalogSearchMatches(it.name, query) }

internal fun trustedCatalogSearchContinuation(
    items: List<ContentItem>,
    section: Int,
    query: String
): List<ContentItem> {
    // Any section other than these two yields an empty list rather than an unfiltered one.
    val expectedKind = when (section) {
        3000 -> ""
        4000 -> "series"
        else -> return emptyList()
    }
    return items.filter {
        !it.restricted &&
            contentKind(it) == expectedKind &&
            catalogSearchMatches(it.name, query)
    }
}

/** Continuations whose first page is already cached. */
internal fun cachedCatalogSearchContinuations(
    candidates: Collection<CatalogSearchContinuationCandidate>,
    query: String,
    cachedPage: (CatalogSearchContinuationCandidate) -> List<ContentItem>?
): List<CachedCatalogSearchContinuation> =
    orderedCatalogSearchContinuations(candidates, query).mapNotNull { candidate ->
        val items = cachedPage(candidate) ?: return@mapNotNull null
        // received counts the whole cached page, while matches holds only the items that passed
        // the kind, restriction and name filter.
        CachedCatalogSearchContinuation(
            candidate = candidate,
            received = items.size,
            matches = trustedCatalogSearchContinuation(items, candidate.section, query)
        )
    }

/**
 * Variant results are checked against the original query, so items that matched only the shorter
 * token are dropped.
 */
internal fun trustedCatalogSearchVariant(
    items: List<ContentItem>,
    section: Int,
    originalQuery: String
): List<ContentItem> = trustedCatalogSearchContinuation(items, section, originalQuery)

internal fun finishCatalogSearch(
    items: List<CatalogItem>,
    failure: Exception?
): CatalogSearchResult {
    // The failure is rethrown only when nothing was collected. Otherwise the items are kept and
    // the result is flagged partial.
    if (failure != null && items.isEmpty()) throw failure
    return CatalogSearchResult(items = items, partial = failure != null)
}

/** Orders items by match rank, match position, title and identity. */
internal fun rankCatalogSearch(items: Collection<ContentItem>, query: String): List<ContentItem> {
    // Items with no substring hit get position Int.MAX_VALUE and sort after positioned items of
    // the same rank. Further ties fall to title length, title, kind and id.
    val normalizedQuery = catalogSearchText(query)
    data class Candidate(
        val item: ContentItem,
        val title: String,
        val rank: Int,
        val position: Int
    )

    return items.map { item ->
        val title = catalogSearchText(item.name)
        Candidate(
            item = item,
            title = title,
            rank = normalizedCatalogSearchRank(title, normalizedQuery),
            position = title.indexOf(normalizedQuery)
                .takeIf { it >= 0 && normalizedQuery.isNotEmpty() }
                ?: Int.MAX_VALUE
        )
    }.sortedWith(
        compareBy<Candidate> { it.rank }
            .thenBy { it.position }
            .thenBy { it.title.length }
            .thenBy { it.title }
            .thenBy { contentKind(it.item) }
            .thenBy { it.item.id }
    ).map { it.item }
}
