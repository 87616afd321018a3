/*
 * Chooses, ranks and fetches artwork candidates for catalog items, and decides when a finished
 * result may still be shown. catalogPresentationImages and liveChannelArtworkItem build ordered,
 * deduplicated lists capped at MAX_CATALOG_IMAGE_CANDIDATES. firstAvailableCatalogImage walks such
 * a list and sorts each exception into a failure type, and catalogImageFailureDetails turns one
 * failure into a report of fixed-pattern fields. A fetched result is handed to
 * publishCatalogPresentation only when the caller's binding check says it is still current.
 */
@file:JvmName("CatalogImageLoaderKt")

package com.zennoza.player.painel

import com.zennoza.player.PROVIDER_BACKDROP_FIELDS
import com.zennoza.player.PROVIDER_POSTER_FIELDS
import com.zennoza.player.ProviderImageSelection
import com.zennoza.player.secureProviderImageAddress
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * Applied both when candidate lists are built and again when they are fetched, so no attempt tries
 * more than eight URLs.
 */
internal const val MAX_CATALOG_IMAGE_CANDIDATES = 8

/**
 * Each value is kept only if it matches a narrow pattern or allowed set, otherwise it becomes a
 * fixed placeholder; for example contentId "12:3" is kept but "abc" becomes "", and a backdrop
 * field name reports as "unknown" because only poster fields pass.
 */
internal fun catalogImageFailureDetails(
    contentId: String,
    kind: String,
    candidate: ProviderImageSelection,
    failure: CatalogImageFailure,
): JSONObject = JSONObject()
    .put("contentId", contentId.takeIf { it.length <= 33 && Regex("[0-9]+(?::[0-9]+)?").matches(it) } ?: "")
    .put("kind", kind.takeIf { it in setOf("live", "vod", "series") } ?: "other")
    .put("imageField", candidate.field.takeIf { it in PROVIDER_POSTER_FIELDS } ?: "unknown")
    .put("imageHost", candidate.host.takeIf { it.length <= 253 && Regex("[A-Za-z0-9.-]+").matches(it) } ?: "")
    .put("failureType", failure.failureType)
    .put("status", failure.status)

internal fun resolveCatalogImageAddress(path: String, gatewayBaseUrl: String): String? {
    val trimmed = path.trim()
    // Backslashes and control characters are refused before any parsing.
    if (trimmed.isEmpty() || trimmed.any { it == '\\' || it.code < 0x20 }) return null
    if (!trimmed.startsWith("/")) return secureProviderImageAddress(trimmed)
    // A "//host" reference would leave the gateway host, so it is refused.
    if (trimmed.startsWith("//")) return null
    val baseText = secureProviderImageAddress(gatewayBaseUrl.trimEnd('/')) ?: return null
    val base = runCatching { URL(baseText) }.getOrNull() ?: return null
    val resolved = runCatching { URL(base, trimmed) }.getOrNull() ?: return null
    return resolved.takeIf {
        it.protocol == "https" && it.host == base.host && it.port == base.port &&
            it.userInfo == null && it.ref == null
    }?.toExternalForm()
}

internal fun catalogPresentationImages(
    item: CatalogItem?,
    isBackdrop: Boolean,
): List<ProviderImageSelection> {
    if (item == null) return emptyList()
    // Live channels rank logo and small images ahead of the poster fields.
    val fields = if (isBackdrop) {
        PROVIDER_BACKDROP_FIELDS
    } else if (item.kind == "live") {
        arrayOf("image_logo", "image_small", *PROVIDER_POSTER_FIELDS)
    } else {
        PROVIDER_POSTER_FIELDS
    }
    val gateway = item.imagePath?.let { resolveCatalogImageAddress(it, "https://images.example") }?.let { url ->
        listOf(ProviderImageSelection("unknown", "https", URL(url).host, url))
    } ?: emptyList()
    // Candidates whose URL is not already in its secure form are dropped. The stable sort puts
    // preferred URLs first, then orders by field rank, with unlisted fields after every listed
    // one. Deduplicating after sorting keeps the best-ranked copy of each URL.
    return (gateway + item.imageCandidates)
        .filter { secureProviderImageAddress(it.secureUrl) == it.secureUrl }
        .sortedWith(
            compareBy<ProviderImageSelection>(
                { if (item.preferredArtworkUrls.contains(it.secureUrl)) 0 else 1 },
                { fields.indexOf(it.field).takeIf { position -> position >= 0 } ?: fields.size },
            ),
        )
        .distinctBy { it.secureUrl }
        .take(MAX_CATALOG_IMAGE_CANDIDATES)
}

internal fun catalogBitmapCacheBudgetBytes(totalHeapBytes: Long): Int {
    val mebibyte = 1024L * 1024L
    // A 96 MiB heap gives 8 MiB proportionally, capped to 4 MiB; a 256 MiB heap gives about 21
    // MiB, capped to 12 MiB.
    val maximum = (if (totalHeapBytes <= 192 * mebibyte) 4 else 12) * mebibyte
    // Zero or negative heap sizes yield a one-byte budget instead of zero.
    val normalizedHeap = totalHeapBytes.coerceAtLeast(12L)
    val proportional = (normalizedHeap / 12L).coerceAtMost(maximum)
    return proportional.toInt()
}

/** Returns a stable, credential-free cache key for a full presentation attempt. */
internal fun catalogImageCacheKey(candidates: List<ProviderImageSelection>, targetWidth: Int): String? =
    candidates.takeIf { it.isNotEmpty() }?.let { values ->
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(values.joinToString("\n") { it.secureUrl }.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        "$digest@$targetWidth"
    }

/** A stale worker may publish only when its generation still matches the current UI binding. */
internal fun currentArtworkBinding(
    generation: Long,
    currentGeneration: Long,
    requestedPresentation: Any?,
    currentPresentation: Any?,
): Boolean = generation == currentGeneration && requestedPresentation != null && requestedPresentation == currentPresentation

/** Returns the first successfully fetched allowed candidate and reports each failed one. */
internal fun <T> firstAvailableCatalogImage(
    candidates: List<ProviderImageSelection>,
    allowed: (ProviderImageSelection) -> Boolean,
    fetch: (ProviderImageSelection) -> T,
    failed: (ProviderImageSelection, CatalogImageFailure) -> Unit,
): T? {
    // Deduplicates and caps again, so callers that pass unprocessed lists stay bounded; disallowed
    // candidates are skipped without a failure report.
    for (candidate in candidates.distinctBy { it.secureUrl }.take(MAX_CATALOG_IMAGE_CANDIDATES)) {
        if (!allowed(candidate)) continue
        try {
            return fetch(candidate)
        } catch (cause: Exception) {
            // Restores the interrupt flag and rethrows, so cancellation stops the loop at once.
            if (cause is InterruptedException) {
                Thread.currentThread().interrupt()
                throw cause
            }
            // SSLException is an IOException, so it is tested first to stay "tls".
            val failure = when (cause) {
                is CatalogImageFailure -> cause
                is SSLException -> CatalogImageFailure("tls")
                is IOException -> CatalogImageFailure("network")
                else -> CatalogImageFailure("invalid")
            }
            failed(candidate, failure)
        }
    }
    // Reached when the list is empty or every candidate was skipped or failed.
    return null
}

internal fun liveChannelArtworkItem(
    channels: List<CatalogItem>,
    homePreviewId: String? = null,
): CatalogItem? {
    // The cover is the channel matching homePreviewId, else the first channel; an empty list gives
    // null.
    val cover = channels.firstOrNull { it.id == homePreviewId } ?: channels.firstOrNull() ?: return null
    // The cover's own images are ranked after those of the other channels.
    val prioritized = channels.filter { it.id != cover.id } + listOf(cover)
    val candidates = prioritized
        .flatMap { catalogPresentationImages(it, isBackdrop = false) }
        .distinctBy { it.secureUrl }
        .take(MAX_CATALOG_IMAGE_CANDIDATES)
    // When the cover has no path, the first path found among the other channels is used.
    val imagePath = cover.imagePath ?: prioritized.firstNotNullOfOrNull { it.imagePath }
    return cover.copy(imagePath = imagePath, imageCandidates = candidates)
}

/**
 * Returns false for a different id or kind, and true when the path or any displayed label changes.
 */
internal fun catalogArtworkRebindRequired(
    previous: CatalogItem,
    updated: CatalogItem,
    previousPath: String?,
    updatedPath: String?,
): Boolean =
    previous.id == updated.id && previous.kind == updated.kind &&
        (previousPath != updatedPath ||
            catalogDisplayTitle(previous) != catalogDisplayTitle(updated) ||
            previous.episodeBadge != updated.episodeBadge ||
            previous.recentlyAdded != updated.recentlyAdded)

internal fun publishCatalogPresentation(
    item: CatalogItem,
    stillCurrent: Boolean,
    publish: ((CatalogItem) -> Unit)?,
): Boolean = if (stillCurrent && publish != null) {
    publish(item)
    true
} else {
    false
}
