/*
 * Builds a group's curated home from provider content items and a curation response holding
 * "featured" and "metadata" arrays, and checks TMDB metadata before it can change a catalog item.
 * Items, metadata entries and featured picks are all matched through the same "kind:id" key.
 * Access rules recur throughout: locked menus and sources are dropped, a highlights menu pulls
 * unlocked 3000 and 4000 sources from every menu, and a category locked in any menu stays hidden.
 * Metadata is rebuilt into a fresh object of validated fields before it is merged or applied.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.MenuSource
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ProviderImageSelection
import java.text.Normalizer
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.zennoza.player.painel.CatalogEpisodeBadgeKt.nativeRecentEpisodeSubtitle

/**
 * For example, series id 42 gives "series:42"; because the kind comes first, the same id under two
 * kinds yields two different keys.
 */
internal fun candidateKey(id: String, kind: String) = "$kind:$id"

/**
 * The match ignores case; any other type, including an empty one, counts as "vod".
 */
internal fun contentKind(item: ContentItem): String =
    when (item.type.lowercase(Locale.ROOT)) { "channel", "live" -> "live"; "series", "serie" -> "series"; else -> "vod" }

/**
 * Only vod ids containing ':' prefer tmdbTitle, and fall back to their own title when it is null;
 * every other item shows its own title.
 */
internal fun catalogDisplayTitle(item: CatalogItem): String? =
    if (item.kind == "vod" && item.id.indexOf(':') >= 0) item.tmdbTitle ?: item.title else item.title

/**
 * NFD splits accented letters and the mark-stripping regex removes the accents, so "  Séries "
 * becomes "series".
 */
internal fun showcaseName(value: String) =
    Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT).trim()

/**
 * Either the id or the title may carry the name, so changing only one of them keeps the menu
 * recognised.
 */
internal fun isHighlights(menu: PlayerMenu) =
    showcaseName(menu.id) == "destaques" || showcaseName(menu.title) == "destaques"

/**
 * A menu that requires a PIN is never curated, whatever its name.
 */
internal fun isCurationMenu(menu: PlayerMenu) =
    !menu.requiresPin && (isHighlights(menu) || showcaseName(menu.id) in setOf("filmes","series","anime","animes","kids","infantil") || showcaseName(menu.title) in setOf("filmes","series","anime","animes","kids","infantil"))

internal fun nativeRecentItems(items: List<ContentItem>, now: Long): List<ContentItem> {
    // The window is 30 days in milliseconds; with now at day 31, low falls at day 1 and the bounds
    // are inclusive.
    val low = now - 30 * 86_400_000L
    // Up to six series with an episode update in the last 30 days are moved ahead of the rest.
    val recentSeries = items.filter { contentKind(it) == "series" && it.episodeUpdatedAtMs.let { updated -> updated != null && updated in low..now } }
        .sortedByDescending { it.episodeUpdatedAtMs }.take(6)
    // Other items are ordered newest addedAtMs first; a missing or future timestamp counts as 0
    // and sinks to the end, and ties fall back to descending id.
    return recentSeries + (items.filterNot { it in recentSeries }.sortedWith(compareByDescending<ContentItem> {
        it.addedAtMs?.takeIf { added -> added <= now } ?: 0L
    }.thenByDescending { it.id }))
}

/**
 * A highlights menu collects sources from every unlocked menu plus itself, keeps only unlocked
 * 3000 and 4000 sources, and keeps one source per section and category pair. Any other menu
 * returns its own sources unchanged, locked ones included.
 */
internal fun effectiveCatalogSources(menu: PlayerMenu, menus: Collection<PlayerMenu>): List<MenuSource> =
    if (!isHighlights(menu)) menu.sources else (menus + listOf(menu)).filter { !it.requiresPin }
        .flatMap { it.sources }
        .filter { !it.requiresPin && it.sectionId in setOf(3000, 4000) }.distinctBy { it.sectionId to it.categoryId }

@Throws(JSONException::class)
internal fun boundedCurationBody(groupId: String, candidates: List<JSONObject>): JSONObject {
    val selected = JSONArray()
    // The count starts from the envelope with an empty items array, so each group's bytes are
    // added on top of the real body.
    var size = JSONObject().put("groupId", groupId).put("items", selected).toString().toByteArray(Charsets.UTF_8).size
    // Members of one collection stay together; a group is skipped when it would pass 120 items or 60000 bytes.
    val groups = candidates.withIndex().groupBy { (index, candidate) ->
        if (candidate.optJSONObject("collection") != null) "collection:" + candidate.optString("parentId") else "item:$index"
    }
    // groupBy keeps first-seen order, so groups are tried in candidate order. Candidates without a
    // collection are each their own group, and collection members share a group by parentId. A
    // skipped group does not stop a later, smaller one from fitting.
    for (group in groups.values) {
        // One extra byte per item allows for the separating comma; for example, two items of 100
        // bytes add 202.
        val bytes = group.sumOf { it.value.toString().toByteArray(Charsets.UTF_8).size + 1 }
        // With 118 items already chosen, a group of 3 would reach 121 and is skipped whole rather
        // than split.
        if (group.size + selected.length() > 120 || size + bytes > 60000) continue
        group.forEach { selected.put(it.value) }
        size += bytes
    }
    return JSONObject().put("groupId", groupId).put("items", selected)
}

/**
 * now defaults to the current time, but every recency window below uses the passed value, so tests
 * can fix it.
 */
internal fun curatedHome(group: PlayerMenu, items: List<ContentItem>, tiles: List<CatalogTile>, response: JSONObject, now: Long = System.currentTimeMillis()): GroupHome {
    // A locked group shows nothing, restricted items are dropped, and duplicate keys keep the
    // first item.
    val visible = (if (group.requiresPin) emptyList<ContentItem>() else items.filter { !it.restricted }).distinctBy { candidateKey(it.id.toString(), contentKind(it)) }
    val newFirst = nativeRecentItems(visible, now)
    val byKey = visible.associateBy { candidateKey(it.id.toString(), contentKind(it)) }
    val metadataArray = response.optJSONArray("metadata") ?: JSONArray()
    // When two metadata entries share a key, the later one wins; an entry without id or kind gets
    // a key built from empty strings.
    val metadata = (0 until metadataArray.length()).mapNotNull { metadataArray.optJSONObject(it) }
        .associateBy { candidateKey(it.optString("id"), it.optString("kind")) }
    val featuredArray = response.optJSONArray("featured") ?: JSONArray()
    // Featured entries count only if they match a visible item, so picks that are unknown,
    // restricted or locked vanish; response order is kept.
    val strict = (0 until featuredArray.length()).mapNotNull { featuredArray.optJSONObject(it) }
        .mapNotNull { byKey[candidateKey(it.optString("id"), it.optString("kind"))] }.distinct()
    // Highlights alternate up to three series added or updated within 30 days with up to three vod
    // items, series first. For example, 2 series and 3 vod give S1, V1, S2, V2, V3.
    val semanticNewHighlights = if (isHighlights(group)) {
        val recentSeries = newFirst.filter { contentKind(it)=="series" && listOfNotNull(it.addedAtMs, it.episodeUpdatedAtMs).any { v -> v in (now-30L*86_400_000L)..now } }.take(3)
        val recentVod = newFirst.filter { contentKind(it)=="vod" }.take(3)
        (0 until maxOf(recentSeries.size, recentVod.size)).flatMap { i -> listOfNotNull(recentSeries.getOrNull(i), recentVod.getOrNull(i)) }
    } else strict + newFirst
    // Duplicates are removed before the heroLimit cap, so the hero row never shows the same item
    // twice.
    val selected = semanticNewHighlights.distinct().take(group.heroLimit)
    fun convert(value: ContentItem, hero: Boolean = false): CatalogItem {
        val base = CatalogApiClient.convert(value, hero)
        // The lookup uses the converted item's id and kind, which sanitizedCatalogMetadata
        // requires to equal the metadata's own id and kind.
        val enriched = applyNativeCatalogPresentation(
            applyTmdbMetadata(base, metadata[candidateKey(base.id, base.kind)], hero), value, now = now)
        // An item already marked recently added keeps its subtitle; otherwise a recent-episode
        // badge replaces the subtitle when the helper returns one.
        if (enriched.recentlyAdded) return enriched
        val badge = nativeRecentEpisodeSubtitle(value, now) ?: return enriched
        return enriched.copy(subtitle = badge)
    }
    val catalogLimit = 24
    val catalogPage = newFirst.take(catalogLimit)
    // This holds the catalog page's keys, and remaining excludes all of them; with 40 visible
    // items and no featured picks, the page shows 1–24 and remaining shows 25–36.
    val inHero = catalogPage.mapTo(HashSet()) { candidateKey(it.id.toString(), contentKind(it)) }
    val remaining = (strict + newFirst).distinctBy { candidateKey(it.id.toString(), contentKind(it)) }
        .filter { candidateKey(it.id.toString(), contentKind(it)) !in inHero }.take(12)
    return GroupHome(group.id, group.title,
        GroupAppearance(group.layout, group.accentColor, group.identity, group.logoId),
        selected.map { convert(it, true) },
        remaining.map { convert(it) },
        tiles, catalogPage.map { convert(it) })
}

internal fun applyTmdbMetadata(item: CatalogItem, metadata: JSONObject?, preferBackdrop: Boolean = false): CatalogItem {
    // The item comes back untouched unless the metadata matches it and carries at least one valid
    // field.
    val clean = sanitizedCatalogMetadata(item, metadata) ?: return item
    val poster = tmdbImage(clean.optString("tmdbPosterPath"), "image_poster")
    val backdrop = tmdbImage(clean.optString("tmdbBackdropPath"), "image_backdrop")
    // Hero conversions pass preferBackdrop, which puts the backdrop ahead of the poster.
    val candidates = listOfNotNull(*if (preferBackdrop) arrayOf(backdrop, poster) else arrayOf(poster, backdrop))
    // The item's own presentation images come first, so a TMDB image becomes primary only when the
    // item has none.
    val usable = catalogPresentationImages(item, preferBackdrop) + candidates
    val primary = usable.firstOrNull()
    // Candidates are deduplicated by URL and capped at 8, and the trailer is re-derived from the
    // metadata's tmdbId when there is one.
    return item.copy(imagePath = primary?.secureUrl ?: item.imagePath,
        imageCandidates = usable.distinctBy { it.secureUrl }.take(8),
        preferredArtworkUrls = listOfNotNull(poster, backdrop).map { it.secureUrl }.toSet() + item.preferredArtworkUrls,
        tmdbOverview = clean.opt("tmdbOverview") as? String ?: item.tmdbOverview,
        tmdbRating = (clean.opt("tmdbRating") as? Number)?.toDouble() ?: item.tmdbRating,
        tmdbVoteCount = (clean.opt("tmdbVoteCount") as? Number)?.toInt() ?: item.tmdbVoteCount,
        tmdbReleaseDate = clean.opt("tmdbReleaseDate") as? String ?: item.tmdbReleaseDate,
        tmdbTitle = verifiedCollectionDisplayTitle(item, clean) ?: item.tmdbTitle,
        tmdbId = (clean.opt("tmdbId") as? Number)?.toLong() ?: item.tmdbId,
        heroTrailer = safeHeroTrailer(item.heroTrailer, item.kind, (clean.opt("tmdbId") as? Number)?.toLong() ?: item.tmdbId))
}

internal fun verifiedCollectionDisplayTitle(item: CatalogItem, metadata: JSONObject): String? {
    // A title is given only for a vod id containing ':' whose metadata names exactly that id and
    // kind.
    if (item.kind != "vod" || item.id.indexOf(':') < 0 || metadata.optString("id") != item.id ||
        metadata.optString("kind") != item.kind) return null
    val collectionId = metadata.opt("tmdbCollectionId")
    // Only integral JSON values pass; a double such as 5.0 or a numeric string is refused.
    if (collectionId !is Int && collectionId !is Long) return null
    if ((collectionId as Number).toLong() !in 1L..Int.MAX_VALUE.toLong()) return null
    val raw = metadata.opt("tmdbTitle") as? String ?: return null
    // Length is checked before trimming, so a padded title comes back shorter. Any control
    // character, tab and newline included, rejects the whole title.
    return raw.takeIf { text -> text.length in 1..200 && text.isNotBlank() && !text.any { it.code < 32 || it.code == 127 } }?.trim()
}

/**
 * Requires at least one valid TMDB image, a non-blank overview and, when asked, a verified
 * collection title.
 */
internal fun catalogMetadataDetailsReady(item: CatalogItem, metadata: JSONObject?, requireCollectionTitle: Boolean = false): Boolean {
    if (!hasCatalogMetadataImages(metadata)) return false
    val overview = metadata?.opt("tmdbOverview") as? String
    if (overview == null || overview.isBlank()) return false
    // metadata is non-null here, because the image check returns false for null.
    return !requireCollectionTitle || verifiedCollectionDisplayTitle(item, metadata!!) != null
}

internal fun hasCatalogMetadataImages(metadata: JSONObject?): Boolean =
    metadata != null && (tmdbImage(metadata.optString("tmdbPosterPath"), "image_poster") != null ||
        tmdbImage(metadata.optString("tmdbBackdropPath"), "image_backdrop") != null)

internal fun sanitizedCatalogMetadata(item: CatalogItem, metadata: JSONObject?): JSONObject? {
    metadata ?: return null
    // The values are compared with equals, so a numeric JSON id never matches the item's string
    // id.
    if (metadata.opt("id") != item.id || metadata.opt("kind") != item.kind) return null
    // Accepts only Int or Long values from min up to Int.MAX_VALUE, so a vote count may be 0 but a
    // tmdbId must be at least 1.
    fun integer(key: String, min: Long): Long? = when (val value = metadata.opt(key)) {
        is Int, is Long -> (value as Number).toLong().takeIf { it in min..Int.MAX_VALUE.toLong() }
        else -> null
    }
    return JSONObject().put("id", item.id).put("kind", item.kind).apply {
        listOf("tmdbPosterPath" to "image_poster", "tmdbBackdropPath" to "image_backdrop").forEach { (key, kind) ->
            (metadata.opt(key) as? String)?.takeIf { tmdbImage(it, kind) != null }?.let { put(key, it) }
        }
        (metadata.opt("tmdbOverview") as? String)?.filter {
            // Newlines survive, but other control characters, tab and DEL included, are dropped;
            // the text is then trimmed and cut to 4000 characters.
            it.code >= 32 && it.code != 127 || it == '\n'
        }?.trim()?.take(4000)?.takeIf(String::isNotEmpty)?.let { put("tmdbOverview", it) }
        (metadata.opt("tmdbRating") as? Number)?.toDouble()?.takeIf {
            // NaN and infinite values fail the checks, and the range 0 to 10 includes both ends.
            !it.isNaN() && !it.isInfinite() && it in 0.0..10.0
        }?.let { put("tmdbRating", it) }
        integer("tmdbVoteCount", 0)?.let { put("tmdbVoteCount", it) }
        (metadata.opt("tmdbReleaseDate") as? String)
            ?.takeIf { validCatalogReleaseDate(it) }
            ?.let { put("tmdbReleaseDate", it) }
        verifiedCollectionDisplayTitle(item, metadata)?.let {
            put("tmdbTitle", it)
            // The collection id is copied unchanged, because the title check just validated it.
            put("tmdbCollectionId", metadata.get("tmdbCollectionId"))
        }
        // id and kind alone make length 2, so metadata with nothing else valid yields null. tmdbId
        // is added after this check, so a lone tmdbId is not enough.
        if (length() <= 2) return null
        integer("tmdbId", 1)?.let { put("tmdbId", it) }
    }
}

private fun validCatalogReleaseDate(value: String): Boolean {
    // Only yyyy-MM-dd dates in the years 1900–2099 reach the calendar check.
    if (!value.matches(Regex("(?:19|20)[0-9]{2}-[0-9]{2}-[0-9]{2}"))) return false
    // A non-lenient calendar rejects dates that do not exist.
    return runCatching {
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT).apply {
            isLenient = false
            // clear resets the time fields, so only the given date is checked.
            clear()
            set(value.substring(0,4).toInt(), value.substring(5,7).toInt() - 1, value.substring(8,10).toInt())
        }
        // Reading timeInMillis forces validation; a date such as 2023-02-30 throws, and the
        // exception becomes false.
        calendar.timeInMillis
        true
    }.getOrDefault(false)
}

internal fun tmdbImage(path: String, field: String): ProviderImageSelection? {
    // The path must be a slash, 6–200 letters, digits, underscores or hyphens, then ".jpg".
    if (field !in setOf("image_poster", "image_backdrop") || !path.matches(Regex("/[A-Za-z0-9_-]{6,200}\\.jpg"))) return null
    // Backdrops use the w1280 size and posters the w500 size.
    return ProviderImageSelection(field, "https", "image.tmdb.org",
        "https://image.tmdb.org/t/p/${if (field == "image_backdrop") "w1280" else "w500"}$path")
}

internal fun mergeCatalogMetadata(current: JSONObject?, next: JSONObject): JSONObject {
    val sameItem = current != null && current.opt("id") == next.opt("id") && current.opt("kind") == next.opt("kind")
    // Values are compared as strings, so 5 stored as an Int equals 5 stored as a Long.
    val conflict = listOf("tmdbId", "tmdbCollectionId", "tmdbTitle").any {
        current != null && current.has(it) && next.has(it) && current.opt(it).toString() != next.opt(it).toString()
    }
    // A different item or a clash in identity fields starts from an empty object, so old fields
    // are dropped; otherwise each key of next overwrites the copy.
    return JSONObject(if (sameItem && !conflict) current.toString() else "{}").also { merged ->
        next.keys().forEach { merged.put(it, next.get(it)) }
    }
}

internal fun authorizedRehydratedItem(
    saved: CatalogItem,
    authoritative: CatalogItem?,
    verified: Boolean
): CatalogItem? =
    authoritative?.takeIf { item ->
        verified && item.kind == saved.kind && item.id == saved.id &&
            (':' !in saved.id || saved.parentTitle == null || saved.parentTitle == item.parentTitle) &&
            (':' !in saved.id || saved.kind == "live" ||
                item.title == saved.title ||
                (saved.kind == "vod" && item.legacyProviderTitle == saved.title))
    }?.copy(progress = saved.progress)

internal fun catalogSnapshotMatches(scope: String, snapshotPrincipalId: String?, currentDataEpoch: Long, snapshotDataEpoch: Long) =
    scope == snapshotPrincipalId && currentDataEpoch == snapshotDataEpoch

internal fun changedEffectiveCatalogAccess(previous: Map<String, PlayerMenu>, next: Map<String, PlayerMenu>): Set<String> {
    // A group's lock state, its effective sources and every locked source of the given menus.
    fun signature(menu: PlayerMenu?, menus: Map<String, PlayerMenu>): Any? = menu?.let {
        // The third element covers locked sources across all menus, so locking any source changes
        // the signature of every menu.
        Triple(
            it.requiresPin,
            effectiveCatalogSources(it, menus.values).map { source ->
                Triple(source.sectionId, source.categoryId, source.requiresPin) }.toSet(),
            menus.values.flatMap { other -> other.sources.filter { source -> other.requiresPin || source.requiresPin } }
                .map { source -> Pair(source.sectionId, source.categoryId) }.toSet()
        )
    }
    // A menu present in only one map compares null with a value, so it is always reported.
    return (previous.keys + next.keys).filter { signature(previous[it], previous) != signature(next[it], next) }.toSet()
}

internal fun artworkCategoryForItem(
    item: ContentItem,
    group: PlayerMenu,
    menus: Collection<PlayerMenu>,
    publicOriginTiles: List<String>
): String? {
    if (!isCurationMenu(group) || item.restricted || contentKind(item) !in setOf("vod", "series")) return null
    // Series items match section 4000 and vod items match section 3000.
    val sectionId = if (contentKind(item) == "series") 4000 else 3000
    val allowed = effectiveCatalogSources(group, menus)
        .filter { !it.requiresPin && it.sectionId == sectionId }
    // Tiles have the form "group:section:category", and the first tile that fits wins; for
    // example, "filmes:3000:12" gives "12" for a vod item in group filmes.
    return publicOriginTiles.asSequence().map { it.split(':') }.firstOrNull { resolved ->
        resolved.size == 3 && resolved[0] == group.id && resolved[1].toIntOrNull() == sectionId &&
            resolved[2].matches(Regex("-?[0-9]{1,16}")) &&
            !protectedCatalogSource(menus, sectionId, resolved[2]) &&
            allowed.any { it.categoryId == "*" || it.categoryId == resolved[2] }
    }?.get(2)
}

internal fun profileLibraryRehydrationMenus(
    priorityKey: String?,
    menus: Collection<PlayerMenu>,
    kind: String
): List<PlayerMenu> {
    // Any kind other than vod or series yields no menus.
    val sectionId = when (kind) { "vod" -> 3000; "series" -> 4000; else -> return emptyList() }
    return menus.filter { menu ->
        (priorityKey == null || menu.id == priorityKey) && !menu.requiresPin &&
            effectiveCatalogSources(menu, menus).any { !it.requiresPin && it.sectionId == sectionId }
    }
}

internal fun protectedCatalogSource(
    menus: Collection<PlayerMenu>,
    sectionId: Int,
    category: String
): Boolean {
    if (menus.isEmpty()) return false
    // A locked wildcard source protects every category of its section, and a source counts as
    // locked when it or its menu requires a PIN.
    return menus.any { menu -> menu.sources.any { source ->
        source.sectionId == sectionId && (source.categoryId == category || source.categoryId == "*") &&
            (menu.requiresPin || source.requiresPin)
    } }
}

internal fun catalogTileTitle(
    sources: List<MenuSource>,
    sectionId: Int,
    categoryId: String,
    providerTitle: String
): String = sources.firstOrNull {
    // Wildcard and untitled sources never name a tile, so the provider title is used instead.
    it.sectionId == sectionId && it.categoryId != "*" && it.categoryId == categoryId && it.title.isNotBlank()
}?.title ?: providerTitle

internal fun refreshedCatalogTileArtwork(tile: CatalogTile, items: List<CatalogItem>): CatalogTile =
    if (!tile.requiresPin) tile.copy(imagePath = items.firstNotNullOfOrNull { it.imagePath } ?: tile.imagePath) else tile.copy(imagePath = null)

internal fun trustedSearchBlocks(
    blocks: List<ContentBlock>,
    menu: PlayerMenu,
    menus: Collection<PlayerMenu>,
    sectionId: Int
): List<ContentBlock> {
    // Only unlocked menus searching section 3000 or 4000 return results.
    if (menu.requiresPin || sectionId !in setOf(3000, 4000)) return emptyList()
    val allowed = effectiveCatalogSources(menu, menus).filter { !it.requiresPin && it.sectionId == sectionId }
    return blocks.filter { block ->
        !block.restricted && !protectedCatalogSource(menus, sectionId, block.id.toString()) &&
            allowed.any { it.categoryId == "*" || it.categoryId == block.id.toString() }
    }.map { block ->
        block.copy(items = block.items.filter {
            // Section 4000 keeps only series and 3000 keeps only vod, so a block keeps its place
            // in the results even when all of its items are filtered out.
            !it.restricted && contentKind(it) == if (sectionId == 4000) "series" else "vod"
        })
    }
}
