/*
 * Pure decision functions that gate the home screen's hero trailer. They decide whether a device,
 * its decoder and its memory state may play one, whether a carousel selection of at most five
 * catalog items qualifies, and whether a server trailer response can be accepted.
 * parseHeroTrailerResponse walks the response and routes every entry through safeHeroTrailer,
 * which checks the id range, the duration, the lease expiry and the URL shape against a
 * caller-supplied clock. heroTrailerBlockReason reports the first failing condition in a fixed
 * priority order. No state is kept between calls.
 */
package com.zennoza.player.painel

import org.json.JSONException
import org.json.JSONObject

/**
 * Download byte cap of 8 MiB.
 */
internal const val HERO_TRAILER_MAX_BYTES = 8L * 1_048_576L
/**
 * Longest allowed gap between now and a trailer's expiresAt, which is 30 minutes.
 */
internal const val HERO_TRAILER_MAX_LEASE_MS = 1_800_000L
private const val HERO_TRAILER_MIB = 1_048_576L
internal const val HERO_TRAILER_RETRY_COOLDOWN_MS = 120_000L
private const val TRAILER_ORIGIN = "https://trailers.media.example"

/**
 * Maps a catalog kind to the media-type segment of the trailer URL; any other kind yields null,
 * which every caller treats as ineligible.
 */
internal fun heroTrailerKind(kind: String): String? =
    when (kind) {
        "vod" -> "movie"
        "series" -> "tv"
        else -> null
    }

/**
 * Only a hardware AVC decoder from a vendor that is not blocked passes; any other MIME type is
 * refused even if it is supported.
 */
internal fun heroTrailerDecoderAllowed(
    mime: String,
    avcSupported: Boolean,
    softwareOnly: Boolean,
    blockedVendor: Boolean,
): Boolean = mime == "video/avc" && avcSupported && !softwareOnly && !blockedVendor

/**
 * A software decoder counts only when softwareAllowed is set; otherwise the decoder that was found
 * must be hardware accelerated.
 */
internal fun heroTrailerDecoderUsableOnDevice(
    hardwareAccelerated: Boolean,
    decoderFound: Boolean,
    softwareAllowed: Boolean,
): Boolean =
    decoderFound && (softwareAllowed || hardwareAccelerated)

/**
 * Both arrays must exist, hold at most 120 and 12 entries, and contain only objects; empty arrays
 * pass.
 */
internal fun validHeroTrailerCuration(response: JSONObject): Boolean {
    val metadata = response.optJSONArray("metadata") ?: return false
    val featured = response.optJSONArray("featured") ?: return false
    if (metadata.length() > 120 || featured.length() > 12) return false
    for (i in 0 until metadata.length()) if (metadata.optJSONObject(i) == null) return false
    for (i in 0 until featured.length()) if (featured.optJSONObject(i) == null) return false
    return true
}

/**
 * A seek tolerates more trims, so 12 trims stop a non-seeking preview but not a seeking one.
 */
internal fun heroTrailerShouldStopForTrim(seeking: Boolean, trimCount: Int): Boolean =
    if (seeking) trimCount >= 15 else trimCount >= 10

internal fun heroTrailerPreviewActive(enabled: Boolean, pending: Boolean): Boolean = enabled && !pending

internal fun heroTrailerAudioPolicy(muted: Boolean) =
    HeroTrailerAudioPolicy(if (muted) 0f else 1f, !muted)

/**
 * The items must equal, in order, the candidates that editorialHeroCandidates derives for this
 * home, so a stale or reordered list is refused.
 */
internal fun eligibleHeroTrailerSelection(
    home: GroupHome,
    items: List<CatalogItem>
): Boolean {
    if (!home.heroTrailerSelectionReady || home.previewPending) return false
    if (items.isEmpty() || items.size > 5) return false
    val featuredLimit = showcaseName(home.title) == "destaques"
    return items == editorialHeroCandidates(home, featuredLimit) &&
        items.all { item ->
            Regex("[0-9]{1,16}").matches(item.id) && heroTrailerKind(item.kind) != null
        }
}

/**
 * Unlike eligibleHeroTrailerSelection, this recomputes the candidates itself, requires valid
 * curation JSON and does not check heroTrailerSelectionReady.
 */
internal fun finalizedHeroTrailerSelection(home: GroupHome, curation: JSONObject): Boolean {
    if (!validHeroTrailerCuration(curation) || home.previewPending) return false
    val featuredLimit = showcaseName(home.title) == "destaques"
    val selected = editorialHeroCandidates(home, featuredLimit)
    return selected.isNotEmpty() &&
        selected.size <= 5 &&
        selected.all { item ->
            Regex("[0-9]{1,16}").matches(item.id) && heroTrailerKind(item.kind) != null
        }
}

/**
 * readyCount cannot exceed the clamped requested count: a requestedCount of 7 and a readyCount of
 * 9 both become 5.
 */
@Throws(JSONException::class)
internal fun heroTrailerBatchDetails(
    eligible: Boolean,
    responseValid: Boolean,
    requestedCount: Int,
    status: HeroTrailerBatchStatus,
    readyCount: Int = 0
): JSONObject = JSONObject()
    .put("eligible", eligible)
    .put("requested", responseValid)
    .put("requestedCount", requestedCount.coerceIn(0, 5))
    .put("status", status.label)
    .put("readyCount", readyCount.coerceIn(0, requestedCount.coerceIn(0, 5)))

internal fun heroTrailerIdentity(item: CatalogItem): String = "${item.kind}:${item.id}"

/**
 * Structural faults empty the whole map, while entries that lack trailer data are only omitted;
 * the result keeps response order.
 */
internal fun parseHeroTrailerResponse(
    response: JSONObject,
    items: List<CatalogItem>,
    now: Long = System.currentTimeMillis()
): Map<String, HeroTrailerRef> {
    // Accepts only integral JSON numbers.
    fun integer(source: JSONObject, key: String): Long? =
        when (val value = source.opt(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

    if (items.size !in 1..5) return emptyMap()
    // Repeated identities would make associateBy drop an item, so such a list is refused outright.
    if (items.map(::heroTrailerIdentity).toSet().size != items.size) return emptyMap()
    val trailers = response.optJSONArray("trailers") ?: return emptyMap()
    if (trailers.length() > 5) return emptyMap()
    val byIdentity = items.associateBy(::heroTrailerIdentity)
    val refs = LinkedHashMap<String, HeroTrailerRef>()
    val seen = LinkedHashSet<String>()
    for (index in 0 until trailers.length()) {
        // Any malformed, duplicate or unknown entry rejects the whole response.
        val entry = trailers.optJSONObject(index) ?: return emptyMap()
        val id = entry.opt("id") as? String ?: return emptyMap()
        val kind = entry.opt("kind") as? String ?: return emptyMap()
        val identity = "$kind:$id"
        if (!seen.add(identity)) return emptyMap()
        val item = byIdentity[identity] ?: return emptyMap()
        // Entries without a usable trailer are skipped.
        val trailer = entry.optJSONObject("trailer") ?: continue
        // tmdbId comes from the entry, not from the trailer object, and safeHeroTrailer then
        // requires it to match the item's own tmdbId.
        val tmdbId = integer(entry, "tmdbId") ?: continue
        val durationSeconds = integer(trailer, "durationSeconds")?.takeIf { it == 15L } ?: continue
        val expiresAt = integer(trailer, "expiresAt") ?: continue
        val url = trailer.opt("url") as? String ?: continue
        // A ref that fails safeHeroTrailer is dropped without rejecting the response.
        safeHeroTrailer(HeroTrailerRef(tmdbId, url, durationSeconds.toInt(), expiresAt), kind, item.tmdbId, now)
            ?.let { refs[identity] = it }
    }
    return refs
}

internal fun safeHeroTrailer(
    ref: HeroTrailerRef?,
    kind: String,
    expectedTmdbId: Long? = null,
    now: Long = System.currentTimeMillis()
): HeroTrailerRef? {
    if (ref == null) return null
    val mediaType = heroTrailerKind(kind) ?: return null
    // tmdbId must be positive and fit in an Int.
    if (ref.tmdbId !in 1L..Int.MAX_VALUE.toLong()) return null
    if (expectedTmdbId != null && ref.tmdbId != expectedTmdbId) return null
    if (ref.durationSeconds != 15) return null
    // With now at 1,000,000, an expiresAt of 2,900,000 fails because the gap of 1,900,000 exceeds
    // 1,800,000.
    if (ref.expiresAt <= now || ref.expiresAt - now > HERO_TRAILER_MAX_LEASE_MS) return null
    // The URL must point at a content-addressed file under the title's folder on the trailer origin.
    val prefix = "$TRAILER_ORIGIN/v1/$mediaType-${ref.tmdbId}/"
    // What follows the prefix must be exactly 64 lowercase hex characters plus .mp4, so
    // subfolders, query strings or uppercase hex fail.
    if (ref.url.startsWith(prefix) && Regex("[a-f0-9]{64}\\.mp4").matches(ref.url.removePrefix(prefix))) {
        return ref
    }
    return null
}

internal fun allowHeroTrailer(state: HeroTrailerDeviceState, lightweight: Boolean = false): Boolean =
    heroTrailerBlockReason(state, lightweight) == null

internal fun heroTrailerBlockReason(
    state: HeroTrailerDeviceState,
    lightweight: Boolean = false
): HeroTrailerReason? {
    // Televisions need at least 768 MiB in total; other devices must not be flagged low-RAM and
    // need more than 2048 MiB.
    val enoughRam = if (state.television) {
        state.totalMemory >= 768L * HERO_TRAILER_MIB
    } else {
        !state.lowRamDevice && state.totalMemory > 2048L * HERO_TRAILER_MIB
    }
    // Free memory required before playback starts, relative to the system low-memory threshold.
    val requiredAvailable = if (state.fireTvCompatibility) {
        // For example, a threshold of 200 MiB without lightweight gives max(128, 136), so 136 MiB
        // is required.
        val threshold = state.memoryThreshold.coerceAtLeast(0L) - 64L * HERO_TRAILER_MIB
        maxOf((if (lightweight) 96L else 128L) * HERO_TRAILER_MIB, threshold.coerceAtLeast(0L))
    } else {
        val floor = (if (!lightweight && !state.television) 256L else 128L) * HERO_TRAILER_MIB
        val threshold = state.memoryThreshold.coerceAtLeast(0L)
        val margin = if (lightweight || state.television) 64L else 128L
        // For example, a phone without lightweight and with a threshold of 200 MiB needs max(256,
        // 128 + 200), which is 328 MiB.
        maxOf(floor, margin * HERO_TRAILER_MIB + threshold)
    }
    // Checks run in priority order, so a device short on RAM reports LOW_RAM_DEVICE even in power
    // save; lowMemory is ignored when fireTvCompatibility is set.
    return when {
        !enoughRam -> HeroTrailerReason.LOW_RAM_DEVICE
        (!state.fireTvCompatibility && state.lowMemory) ||
            state.availableMemory < requiredAvailable ||
            state.heapHeadroom < (if (lightweight) 16L else 32L) * HERO_TRAILER_MIB ->
            HeroTrailerReason.INSUFFICIENT_MEMORY
        state.powerSave -> HeroTrailerReason.POWER_SAVE
        state.metered -> HeroTrailerReason.METERED_NETWORK
        !state.animationsEnabled -> HeroTrailerReason.REDUCED_MOTION
        !state.hardwareDecoder -> HeroTrailerReason.HARDWARE_DECODER_UNAVAILABLE
        else -> null
    }
}

internal fun heroTrailerLifecycleDetails(reason: HeroTrailerReason, errorCode: Int = 0): JSONObject =
    JSONObject().put("reason", reason.label).put("errorCode", errorCode)
