/*
 * Builds the display titles, search keys, badges and quality tags for live channels and catalog
 * items. streamQualityLabel is the shared quality detector: liveVariantTitle uses it to choose
 * which tag to show and to check whether the title already has one. normalizedChannelSearch starts
 * from normalizeLiveChannelTitle, so both apply the same spacing and spelling fixes.
 * recentBadgeLabel reads only an item's flags and episode badge.
 */
package com.zennoza.player.painel

import java.text.Normalizer
import com.zennoza.player.painel.CatalogEpisodeBadgeKt.validEpisodeBadge

fun liveVariantTitle(
    channelTitle: String,
    sourceName: String,
    sourceShortTitle: String,
    resolution: String,
    alterIndex: Int,
    variantCount: Int
): String {
    val sourceQuality = streamQualityLabel(sourceShortTitle, sourceName)
    // The source's own labels take precedence and resolution plus channel title are only the
    // fallback, e.g. sourceShortTitle "FHD" gives "FHD", while blank source fields with resolution
    // "720p" give "HD".
    val quality = sourceQuality ?: streamQualityLabel(resolution, channelTitle)
    var title = channelTitle
    if (sourceQuality != null) {
        // The source's own quality wins, so strip any quality tag already present in the channel title
        title = title
            .replace(Regex("""(?i)\b(?:2160p?|1080p?|720p?|360p?|480p?|576p?|full\s*hd|fhd|uhd|4k|hd|sd)\b"""), " ")
            .replace(Regex("""\s+"""), " ")
    }
    val baseTitle = title.trim()
    // A tag is appended only when the cleaned title has none, e.g. "Globo HD" from a "4K" source
    // is stripped to "Globo" and becomes "Globo 4K". Returning here skips the Alter suffix.
    if (quality != null && streamQualityLabel(baseTitle) == null) {
        return "$baseTitle $quality".trim()
    }
    // A single variant or an index of zero or less keeps the plain title, while index 2 of 3 gives
    // "Globo [Alter2]".
    if (variantCount <= 1 || alterIndex <= 0) return baseTitle
    return "$baseTitle [Alter$alterIndex]".trim()
}

/**
 * Drops format and control characters, rewrites "Disne" plus one to three letters as "Disney",
 * spaces every "+" as " + " and collapses runs of whitespace.
 */
fun normalizeLiveChannelTitle(value: String): String =
    value
        .replace(Regex("""[\p{Cf}\p{Cc}]"""), "")
        .replace(Regex("""(?iu)\bdisne[\p{L}\p{M}]{1,3}\b"""), "Disney")
        .replace(Regex("""\s*\+\s*"""), " + ")
        .replace(Regex("""\s+"""), " ")
        .trim()

fun normalizedChannelSearch(value: String): String {
    val cleaned = normalizeLiveChannelTitle(value)
        .replace(Regex("""(?i)\(\s*you\s*tube\s*\)"""), " ")
        .replace(Regex("""(?i)\[?\s*alter(?:nativo)?\s*\d*\s*]?"""), " ")
    // NFKD splits accented letters so that the mark removal below strips accents, e.g. "São Paulo
    // (YouTube) HD" ends as "SAO PAULO". Numeric tags such as 1080p are not removed here.
    return Normalizer.normalize(
        cleaned.replace(Regex("""(?i)\b(?:full\s*hd|fhd|uhd|4k|hd|sd|h\.?265|hevc)\b"""), " "),
        Normalizer.Form.NFKD,
    )
        .replace(Regex("""\p{M}+"""), "")
        .replace(Regex("""[^A-Za-z0-9]+"""), " ")
        .trim()
        .uppercase()
}

/**
 * The recentlyAdded flag takes precedence over episode badges, and only series items can get a
 * season or episode badge.
 */
fun recentBadgeLabel(item: CatalogItem): String? =
    when {
        item.recentlyAdded && item.kind == "series" -> "NOVA SÉRIE"
        item.recentlyAdded && item.kind == "vod" -> "NOVO NO CATÁLOGO"
        item.kind == "series" && validEpisodeBadge(item.episodeBadge)?.startsWith("NOVA TEMPORADA ") == true -> "NOVA TEMPORADA"
        item.kind == "series" && validEpisodeBadge(item.episodeBadge)?.startsWith("NOVO EP ") == true -> "NOVO EPISÓDIO"
        else -> null
    }

fun streamQualityLabel(vararg values: String): String? {
    val normalized = values
        .joinToString(" ") { Normalizer.normalize(it, Normalizer.Form.NFKD) }
        .uppercase()
    // Tiers are checked from highest to lowest, so "4K HD" gives "4K". Word boundaries keep "HDMI"
    // from matching HD.
    return when {
        Regex("""\b(?:2160P?|4K|UHD)\b""").containsMatchIn(normalized) -> "4K"
        Regex("""\b(?:1080P?|FULL\s*HD|FHD)\b""").containsMatchIn(normalized) -> "FHD"
        Regex("""\b(?:720P?|HD)\b""").containsMatchIn(normalized) -> "HD"
        Regex("""\b(?:360P?|480P?|576P?|SD)\b""").containsMatchIn(normalized) -> "SD"
        else -> null
    }
}
