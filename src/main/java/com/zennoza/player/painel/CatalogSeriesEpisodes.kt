/*
 * Builds the season and episode lists for a series from a content item's sources, cleans episode
 * titles, and exchanges episode artwork metadata for one season. nativeSeriesSeasons turns each
 * eligible source into an episode. episodeArtworkCandidates builds the request payload for one
 * season, and mergeEpisodeArtwork recomputes that same set so it accepts only records that match
 * it. hasKnownEpisodeCoordinates decides numbering, grouping and artwork eligibility throughout,
 * and seriesArtworkScopeMatches checks that a response still belongs to the active account,
 * provider, series, season and load.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import org.json.JSONArray
import org.json.JSONObject
import com.zennoza.player.painel.CatalogEpisodeBadgeKt.explicitNativeEpisode

internal fun nativeSeriesSeasons(item: ContentItem): List<SeriesSeason> {
    if (contentKind(item) != "series") return emptyList()
    // A source with a duplicated id is dropped entirely rather than deduplicated; ids must be 1 to
    // 16 digits, and at least one address must be non-blank.
    val compatibleSources = item.sources.filter { source ->
        source.hasProviderId &&
            item.sources.count { it.id == source.id } == 1 &&
            source.id.toString().matches("[0-9]{1,16}".toRegex()) &&
            (!source.address.isBlank() || !source.backupAddress.isBlank())
    }
    // Without explicit coordinates, season 0 and episode 0 are placeholders and coordinatesKnown
    // is false, so such episodes fall into the -1 group.
    val episodes = compatibleSources.map { source ->
        val explicitEpisode = explicitNativeEpisode(source)
        SeriesEpisode(
            id = "${item.id}:${source.id}",
            seasonNumber = explicitEpisode?.season ?: 0,
            episodeNumber = explicitEpisode?.episode ?: 0,
            title = realEpisodeTitle(source.name) ?: realEpisodeTitle(source.shortTitle) ?: "Episodio",
            "",
            coordinatesKnown = explicitEpisode != null
        )
    }
    // Episodes without known coordinates are grouped under -1 and listed last
    return episodes.groupBy { episode ->
        if (hasKnownEpisodeCoordinates(episode)) episode.seasonNumber else -1
    }.entries
        .sortedWith(compareBy { if (it.key < 0) Int.MAX_VALUE else it.key })
        .map { (season, episodes) ->
            SeriesSeason(
                number = season,
                name = when {
                    // Keys sort ascending with -1 mapped to Int.MAX_VALUE, so groups 2, 0 and -1
                    // come out as 0, 2, -1; the -1 group keeps source order because all its sort
                    // keys are 0 and sortedBy is stable.
                    season > 0 -> "Temporada $season"
                    season == 0 -> "Especiais"
                    else -> "Outros episodios"
                },
                episodeCount = episodes.size,
                episodes = episodes.sortedBy { if (season >= 0) it.episodeNumber else 0 }
            )
        }
}

// Returns the cleaned title, or null when it is blank, looks like a URL or is only a generic source/episode label
internal fun realEpisodeTitle(value: String): String? {
    // Drops control characters and DEL, trims, and caps the title at 200 characters.
    val title = value.filter { it.code >= 32 && it != '\u007f' }.trim().take(200)
    if (title.isBlank() || Regex("""://|www\.|[?=&]""", RegexOption.IGNORE_CASE).containsMatchIn(title)) return null
    // Every run of characters other than lowercase letters and digits becomes one space before the
    // generic check.
    val label = Regex("[^a-z0-9]+").replace(showcaseName(title), " ").trim()
    // For example, "ep 3" or "fonte2" counts as generic, as does any label containing an
    // s-number-e-number pattern such as "s1e2".
    val genericLabel = label.split(' ').all { Regex("(?:fonte|source|episodio|episode|ep|opcao|option)[0-9]*|[0-9]+").matches(it) } ||
        label.contains(Regex("s[0-9]+\\s*e[0-9]+"))
    return title.takeUnless { genericLabel }
}

/**
 * Falls back from tmdbTitle to title, and then to "EP n" only when the coordinates are known.
 */
internal fun episodeDisplayTitle(episode: SeriesEpisode): String =
    realEpisodeTitle(episode.tmdbTitle.orEmpty())
        ?: realEpisodeTitle(episode.title)
        ?: if (hasKnownEpisodeCoordinates(episode)) "EP ${episode.episodeNumber}" else "Episodio"

/**
 * For example, a known episode 3 titled "Pilot" gives "EP 3  Pilot" with two spaces, while an
 * unusable title gives just "EP 3" or "Episodio".
 */
internal fun episodeRowLabel(episode: SeriesEpisode): String {
    val number = if (hasKnownEpisodeCoordinates(episode)) "EP ${episode.episodeNumber}" else "Episodio"
    val title = realEpisodeTitle(episode.tmdbTitle.orEmpty()) ?: realEpisodeTitle(episode.title)
    return "$number${if (title == null) "" else "  $title"}"
}

/**
 * Specials (season 0) are excluded; ids must parse to a source id and to a content id equal to
 * details.id. The result is deduplicated by id and capped at 100.
 */
internal fun episodeArtworkCandidates(
    details: SeriesDetails,
    selectedSeason: Int
): List<JSONObject> = details.seasons.firstOrNull { it.number == selectedSeason }?.episodes.orEmpty()
    .asSequence()
    .filter(::hasKnownEpisodeCoordinates)
    .filter { it.seasonNumber > 0 }
    .filter { episode ->
        val identity = parseCatalogItemIdentity(episode.id)
        identity != null &&
            identity.sourceId != null &&
            identity.contentId.toString() == details.id
    }
    .distinctBy { it.id }
    .take(100)
    .map { episode ->
        JSONObject()
            .put("id", episode.id)
            .put("seasonNumber", episode.seasonNumber)
            .put("episodeNumber", episode.episodeNumber)
    }
    .toList()

internal fun mergeEpisodeArtwork(
    details: SeriesDetails,
    expectedSelectedSeason: Int,
    response: JSONObject
): SeriesDetails {
    // Recomputing the candidates means only episodes that would have been requested can receive
    // metadata.
    val expectedIds = episodeArtworkCandidates(details, expectedSelectedSeason)
        .map { it.getString("id") }
        .toSet()
    val candidates = details.seasons.firstOrNull { it.number == expectedSelectedSeason }
        ?.episodes
        .orEmpty()
        .filter { it.id in expectedIds }
    val byId = candidates.associateBy { it.id }
    // A missing array is treated as empty, only the first 100 entries are read, and non-object
    // entries become null and are skipped.
    val metadata = response.optJSONArray("metadata") ?: JSONArray()
    val safeMetadata = List(minOf(metadata.length(), 100)) { index ->
        metadata.optJSONObject(index)
    }
    // Any id returned more than once is rejected for every one of its records.
    val idCounts = safeMetadata.mapNotNull { it?.optString("id") }.groupingBy { it }.eachCount()
    val artworkById = safeMetadata.mapNotNull { record ->
        val original = byId[record?.optString("id") ?: return@mapNotNull null] ?: return@mapNotNull null
        if (!hasKnownEpisodeCoordinates(original) || idCounts[original.id] != 1) return@mapNotNull null
        // Both numbers must be JSON integers that match the expected season and the episode's own
        // number.
        if (
            record.opt("seasonNumber") !is Int ||
            record.opt("episodeNumber") !is Int ||
            record.getInt("seasonNumber") != expectedSelectedSeason ||
            record.getInt("episodeNumber") != original.episodeNumber
        ) return@mapNotNull null
        // The still is used only when tmdbImage yields a result.
        val safeImage = (record.opt("tmdbStillPath") as? String)?.let { path ->
            tmdbImage(path, "image_poster")?.secureUrl
        }
        val safeOverview = (record.opt("tmdbOverview") as? String)
            ?.filter { (it.code >= 32 && it != '\u007f') || it == '\n' }
            ?.trim()
            ?.take(2000)
            ?.takeIf(String::isNotBlank)
        // Every field that is missing or invalid keeps the episode's existing value.
        val safeDuration = (record.opt("durationMinutes") as? Int)?.takeIf { it in 1..600 }
        original.id to original.copy(
            imagePath = safeImage ?: original.imagePath,
            overview = safeOverview ?: original.overview,
            durationMinutes = safeDuration ?: original.durationMinutes,
            tmdbTitle = (record.opt("tmdbTitle") as? String)?.let(::realEpisodeTitle) ?: original.tmdbTitle
        )
    }.toMap()
    // Seasons other than the expected one are returned unchanged.
    return details.copy(seasons = details.seasons.map { season ->
        if (season.number != expectedSelectedSeason) season
        else season.copy(episodes = season.episodes.map { artworkById[it.id] ?: it })
    })
}

/**
 * Placeholder episode 0 never passes, so unnumbered episodes never get an "EP" label or artwork.
 */
internal fun hasKnownEpisodeCoordinates(episode: SeriesEpisode): Boolean =
    episode.coordinatesKnown && episode.seasonNumber in 0..999 && episode.episodeNumber in 1..9999

/**
 * A null expected account or series never matches, but provider keys match when both are null.
 */
internal fun seriesArtworkScopeMatches(
    account: String,
    expectedAccount: String?,
    providerKey: String?,
    expectedProviderKey: String?,
    series: String,
    expectedSeries: String?,
    selectedSeason: Int,
    activeSelectedSeason: Int?,
    loadId: Long,
    activeLoadId: Long
): Boolean = account == expectedAccount &&
    providerKey == expectedProviderKey &&
    series == expectedSeries &&
    activeSelectedSeason != null &&
    selectedSeason == activeSelectedSeason &&
    loadId == activeLoadId
