/*
 * Turns provider catalog items into cache keys, image choices, playback addresses and now/next
 * programme data, and gathers live-channel blocks by paging through each block's href. Most
 * functions are pure and read ContentItem values. collectSupportLiveBlocks holds per-call state: a
 * page cache keyed by href, a set of channel ids shared across all blocks, and a page-request
 * counter. Between steps it calls checkSession and the deadline. Session scopes are built from
 * SHA-256 hex digests of the account key and token rather than the raw strings.
 */
@file:JvmName("CatalogApiClientKt")

package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.ModelsKt
import com.zennoza.player.PROVIDER_BACKDROP_FIELDS
import com.zennoza.player.PROVIDER_POSTER_FIELDS
import com.zennoza.player.PlaybackProtocol
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ProviderEpgProgram
import com.zennoza.player.ProviderImageSelection
import com.zennoza.player.secureProviderImageAddress

internal fun catalogCacheKey(item: ContentItem): CatalogCacheKey =
    catalogCacheKey(contentKind(item), item.id)

/**
 * Any kind other than live, vod or series makes require throw IllegalArgumentException.
 */
internal fun catalogCacheKey(kind: String, contentId: Long): CatalogCacheKey {
    require(kind in setOf("live", "vod", "series"))
    return CatalogCacheKey(kind, contentId)
}

/**
 * Yields two 64-character lowercase hex digests joined by a colon, so the same account with a new
 * token gets a different scope.
 */
internal fun catalogSessionScope(accountKey: String, providerToken: String): String =
    "${catalogFingerprint(accountKey)}:${catalogFingerprint(providerToken)}"

internal fun parseCatalogItemIdentity(value: String): CatalogItemIdentity? {
    // Accepts "contentId" or "contentId:sourceId", each 1 to 19 digits; "42:7" gives (42, 7) and
    // "42" gives (42, null). Nineteen digits can still exceed Long.MAX_VALUE, so a value like
    // "9999999999999999999" fails toLongOrNull and returns null.
    val match = Regex("^([0-9]{1,19})(?::([0-9]{1,19}))?${'$'}").matchEntire(value) ?: return null
    val contentId = match.groupValues[1].toLongOrNull() ?: return null
    // Group 2 is an empty string when the optional part is absent, which is treated as no source
    // id.
    val sourceText = match.groupValues[2].takeUnless { it.isBlank() }
    val sourceId = sourceText?.toLongOrNull()
    if (sourceText != null && sourceId == null) return null
    return CatalogItemIdentity(contentId, sourceId)
}

internal fun catalogItemImageCandidates(item: ContentItem, vod: Boolean): List<ProviderImageSelection> {
    // Field names in order of preference; unknown fields sort last.
    val preferred = when (item.type.lowercase()) {
        "live", "channel" -> if (vod) PROVIDER_BACKDROP_FIELDS else arrayOf("image_logo", "image_small", *PROVIDER_POSTER_FIELDS)
        else -> if (vod) PROVIDER_BACKDROP_FIELDS else PROVIDER_POSTER_FIELDS
    }
    // Used only when the item carries no imageCandidates; it keeps https URLs that
    // secureProviderImageAddress accepts and takes the host from java.net.URL.
    val fallback = listOf(
        "image_poster" to item.posterUrl,
        "image_backdrop" to item.backdropUrl,
        "image_logo" to item.logoUrl,
    ).mapNotNull { (field, value) ->
        val secure = value?.takeIf { address -> address.startsWith("https://", ignoreCase = true) }
            ?.let(::secureProviderImageAddress)
        secure?.let { ProviderImageSelection(field, "https", java.net.URL(it).host, it) }
    }
    // Unknown fields rank at preferred.size, after all known ones, and sortedBy is stable, so ties
    // keep their input order. distinctBy then keeps the best-ranked copy of each URL, and at most
    // six remain. For a live item with vod false, image_logo ranks 0 and image_small ranks 1.
    return (item.imageCandidates.takeIf { candidates -> candidates.isNotEmpty() } ?: fallback)
        .sortedBy { candidate ->
            preferred.indexOf(candidate.field).takeIf { index -> index >= 0 } ?: preferred.size
        }
        .distinctBy { candidate -> candidate.secureUrl }
        .take(6)
}

internal fun catalogImageFor(item: ContentItem, vod: Boolean): String? =
    catalogItemImageCandidates(item, vod).firstOrNull()?.secureUrl

internal fun validatedCatalogImagePath(value: String): String? {
    val path = value.trim()
    // Known local artwork paths are kept as they are; anything else must be a secure provider address.
    return path.takeIf {
        // Team and league ids have 1 to 12 digits, fallback names are 64 lowercase hex characters,
        // and logo names allow letters, digits, dot, underscore and hyphen.
        Regex("^/v1/sports/images/(?:teams|leagues)/[0-9]{1,12}${'$'}").matches(it) ||
            it.matches(Regex("^/v1/sports/images/fallback/[a-f0-9]{64}${'$'}")) ||
            it.matches(Regex("^/v1/player/logos/[A-Za-z0-9._-]+${'$'}"))
    } ?: secureProviderImageAddress(path)
}

/**
 * Lazy, so items after the first non-restricted one with an image are never examined.
 */
internal fun catalogTileImage(block: ContentBlock): String? =
    block.items.asSequence()
        .filterNot { it.restricted }
        .mapNotNull { catalogImageFor(it, false) }
        .firstOrNull()

internal fun selectPlaybackAddress(item: ContentItem, preferredSourceId: Long?): String? {
    // With no preferred id, this takes the first source where either address is playable. With a
    // preferred id, it takes that source even if neither address plays, and then returns null
    // rather than trying another source.
    val source = when (preferredSourceId) {
        null -> item.sources.firstOrNull { source ->
            ModelsKt.playbackProtocol(source.address) != PlaybackProtocol.UNSUPPORTED ||
                ModelsKt.playbackProtocol(source.backupAddress) != PlaybackProtocol.UNSUPPORTED
        }
        else -> item.sources.firstOrNull { source -> source.id == preferredSourceId }
    } ?: return null
    // The primary address wins over the backup when both are playable.
    return source.address.takeIf { ModelsKt.playbackProtocol(it) != PlaybackProtocol.UNSUPPORTED }
        ?: source.backupAddress.takeIf { ModelsKt.playbackProtocol(it) != PlaybackProtocol.UNSUPPORTED }
}

internal fun providerNowAndNext(
    item: ContentItem,
    programs: List<ProviderEpgProgram>,
    nowMs: Long = System.currentTimeMillis(),
): ProviderNowAndNext {
    val schedule = providerChannelSchedule(item, programs)
    // A program counts as current when now falls in [start, end). If several overlap, the latest
    // start wins.
    val current = schedule.asSequence()
        .filter { program -> program.startTimeMs <= nowMs && program.endTimeMs > nowMs }
        .maxByOrNull(ProviderEpgProgram::startTimeMs)
    // Next is searched from the end of the current program, or from now when nothing is airing.
    // With current 10:00–11:00 and now 10:30, next is the earliest program starting at or after
    // 11:00.
    val after = current?.endTimeMs ?: nowMs
    val next = schedule.asSequence()
        .filter { program -> program.startTimeMs >= after }
        .minByOrNull(ProviderEpgProgram::startTimeMs)
    return ProviderNowAndNext(current = current, next = next)
}

internal fun matchesNativeArtworkIdentity(displayed: CatalogItem, known: ContentItem): Boolean {
    val displayedIdentity = parseCatalogItemIdentity(displayed.id) ?: return false
    if (displayedIdentity.contentId != known.id || displayed.kind != contentKind(known)) return false
    val sourceId = displayedIdentity.sourceId
    // Without a source id, only vod or series entries match, and both title and provider year must
    // equal the known item's.
    if (sourceId == null) {
        return displayed.kind in setOf("vod", "series") && displayed.title == known.name &&
            displayed.providerYear == known.year
    }
    // With a source id, the entry must be a vod source row whose label and parent title match, and
    // it must have no year.
    val source = selectableVodSources(known).find { source -> source.id == sourceId } ?: return false
    return displayed.kind == "vod" && displayed.title == vodSourceLabel(source) && displayed.providerYear == null &&
        displayed.parentTitle == vodSourceItem(known, source).parentTitle
}

internal fun enrichCatalogItemWithProviderEpg(
    converted: CatalogItem,
    item: ContentItem,
    programs: List<ProviderEpgProgram>,
    nowMs: Long = System.currentTimeMillis(),
): CatalogItem {
    val nowAndNext = providerNowAndNext(item, programs, nowMs)
    val current = nowAndNext.current
    return converted.copy(
        currentProgram = current?.title,
        currentProgramStartMs = current?.startTimeMs,
        currentProgramEndMs = current?.endTimeMs,
        nextProgram = nowAndNext.next?.title,
    )
}

/**
 * Live items that already have a playable address are returned without fetching. Otherwise the
 * fetched item must keep the same id, or CatalogException is thrown.
 */
@Throws(CatalogException::class)
internal fun resolveProviderCatalogDetails(
    known: ContentItem,
    fetch: (ContentItem) -> ContentItem,
): ContentItem = if (
    known.type.lowercase() in setOf("live", "channel") &&
    selectPlaybackAddress(known, null) != null
) {
    known
} else {
    fetch(known).takeIf { item -> item.id == known.id } ?: throw CatalogException("Resposta de conteudo invalida.")
}

internal fun collectSupportLiveBlocks(
    initialBlocks: List<ContentBlock>,
    policy: SupportLivePolicy,
    maxUniqueItems: Int = 20_000,
    loadPage: (String, Int) -> List<ContentItem>,
    checkSession: () -> Unit,
    deadline: SupportCollectionDeadline = SupportCollectionDeadline(),
): List<ContentBlock> {
    require(maxUniqueItems in 1..20_000)
    val outputBlocks = ArrayList<ContentBlock>()
    val channelIds = LinkedHashSet<Long>()
    // Paginated results per href, so a repeated href is loaded only once.
    val hrefPages = mutableMapOf<String, List<ContentItem>>()
    var pageRequests = 0
    // Pages are 50 items, so 20,000 unique items need 400 pages. With 10 initial blocks,
    // maxPageRequests is min(1000, 20 + 400) = 420.
    val pageIterations = (maxUniqueItems + 49) / 50
    val maxPageRequests = minOf(1_000, initialBlocks.size * 2 + pageIterations)

    fun checkpoint() {
        checkSession()
        deadline.check()
    }

    @Throws(SupportCatalogCollectionException::class)
    fun MutableMap<Long, ContentItem>.addItems(items: List<ContentItem>) {
        items.forEach { item ->
            deadline.check()
            putIfAbsent(item.id, item)
            if (!item.restricted && item.type.lowercase() in setOf("live", "channel")) {
                channelIds.add(item.id).takeIf { added -> added && channelIds.size > maxUniqueItems }?.let {
                    throw SupportCatalogCollectionException("channel_limit")
                }
            }
        }
    }

    initialBlocks.forEach { block ->
        checkpoint()
        // Restricted or disallowed blocks are left out of the output entirely.
        if (block.restricted || !policy.allows(block.id)) return@forEach
        val items = linkedMapOf<Long, ContentItem>()
        items.addItems(block.items)
        block.href.takeUnless { it.isBlank() }?.let { href ->
            val cached = hrefPages[href]
            if (cached == null) {
                val paginated = linkedMapOf<Long, ContentItem>()
                var page = 1
                while (true) {
                    checkpoint()
                    pageRequests += 1
                    if (pageRequests > maxPageRequests) throw SupportCatalogCollectionException("page_limit")
                    val pageItems = loadPage(href, page).also {
                        checkpoint()
                    }
                    val countBeforePage = paginated.size
                    paginated.addItems(pageItems)
                    // A short page is the last one.
                    if (pageItems.size < 50) break
                    // A full page after page 1 that adds no new ids means the server is repeating
                    // itself. Without this check the loop would run until page_limit.
                    if (page > 1 && paginated.size == countBeforePage) {
                        throw SupportCatalogCollectionException("pagination_stalled")
                    }
                    page += 1
                }
                // Later blocks with the same href reuse these items without further requests.
                hrefPages[href] = paginated.values.toList()
                items.addItems(paginated.values.toList())
            } else {
                items.addItems(cached)
            }
        }
        // Inline items come first, then paginated ones, with duplicates by id dropped.
        outputBlocks += block.copy(items = items.values.toList())
    }
    // One last session and deadline check, so a result is not returned after the session ended or
    // time ran out.
    checkpoint()
    return outputBlocks
}

/**
 * toMap and toSet copy the collections, so later changes to the caller's mutable maps and sets
 * don't reach the snapshot. The ContentItem and PlayerMenu values themselves are shared.
 */
internal fun immutableProfileCatalogStateSnapshot(
    entries: Map<CatalogCacheKey, ContentItem>,
    origins: Map<CatalogCacheKey, Set<ProfileCatalogOriginSnapshot>>,
    menus: Map<String, PlayerMenu>,
    unlocked: Set<String>,
) = ProfileCatalogStateSnapshot(
    entries = entries.toMap(),
    origins = origins.mapValues { (_, values) -> values.toSet() },
    menus = menus.toMap(),
    unlocked = unlocked.toSet(),
)

/**
 * Masking with 0xFF stops negative bytes from formatting as sign-extended values, so each byte
 * gives exactly two hex digits.
 */
internal fun catalogFingerprint(value: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
