/*
 * Turns a VOD catalog item's playback sources into selectable options. It keeps sources with a
 * unique numeric id and a playback address, and orders them by an explicit ordinal when every
 * source has a distinct one. It then labels each option and emits JSON metadata candidates, either
 * for a numbered collection of parts or for a single descriptively named source. Source text is
 * filtered by safeVodSourceText and normalized by showcaseName before any comparison. Child items
 * use "parent:source" ids, which the vod identity rule accepts.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import com.zennoza.player.PlaybackSource
import org.json.JSONObject

/**
 * Converte identificadores de VOD com o ':' codificado como %3A de volta ao formato "pai:fonte".
 */
internal fun decodedProfileContentId(kind: String, value: String): String =
    if (kind == "vod" && value.matches(Regex("[0-9]{1,16}%3[Aa][0-9]{1,16}"))) value.replace(Regex("%3[Aa]"), ":") else value

/**
 * Words that alone never make a title descriptive; the comparison uses normalized tokens
 * containing only a-z and 0-9.
 */
private val genericVodTitleWords = setOf(
    "sd", "hd", "fhd", "uhd", "4k", "8k", "h264", "h265", "hevc", "dublado", "legendado",
    "dual", "audio", "alter", "alternativo", "backup", "fonte", "source", "opcao", "option",
    "parte", "part", "filme", "movie",
)
/**
 * Rejects normalized text that is only a generic word plus an optional number, such as "fonte 2",
 * and text under 4 characters. Otherwise it needs one word outside the generic set that is not all
 * digits, so "hd 1080" fails.
 */
internal fun descriptiveVodSourceTitle(value: String): Boolean {
    val words = Regex("[^a-z0-9]+").replace(showcaseName(safeVodSourceText(value)), " ").trim()
    return words.matches(Regex("(?:fonte|source|opcao|option|parte|part|filme|movie)\\s*[0-9]*")).not() &&
        words.length >= 4 && words.split(' ').any { it !in genericVodTitleWords && it.any { character -> !character.isDigit() } }
}
internal fun explicitVodSourceOrdinal(source: PlaybackSource): Int? {
    // shortTitle must be 1 to 4 digits and positive, so "0" or "12a" gives null.
    val value = source.shortTitle.trim().takeIf { it.matches(Regex("[0-9]{1,4}")) }?.toIntOrNull()?.takeIf { it > 0 } ?: return null
    // If name is also numeric it must agree: shortTitle "2" with name "3" gives null, while a
    // non-numeric name is ignored.
    val sequence = source.name.trim().takeIf { it.matches(Regex("[0-9]{1,4}")) }?.toIntOrNull()
    return value.takeIf { sequence == null || sequence == it }
}
internal fun normalizedVodCollectionTitle(value: String): String? {
    // Returns null for empty or over-200 text, for @, slashes or backslashes, and for control or
    // link characters (safeVodSourceText would change the text).
    if (value.length !in 1..200 || safeVodSourceText(value) != value.trim() || value.contains(Regex("[@/\\\\]"))) return null
    val words = Regex("[^a-z0-9]+").replace(showcaseName(value), " ").trim()
        .replace(Regex("^(?:colecao(?: completa)?|(?:complete )?collection)\\s+|\\s+(?:colecao(?: completa)?|(?:complete )?collection)$"), "")
        .trim()
    // Non-null only if a leading or trailing collection word was stripped and at least 2
    // characters remain, so a plain title without that word yields null.
    return words.takeIf { it.length >= 2 && it != Regex("[^a-z0-9]+").replace(showcaseName(value), " ").trim() }
}

/**
 * Any URL or query marker empties the whole string rather than removing just that part.
 */
private fun safeVodSourceText(value: String): String =
    value.filter { it.code >= 32 && it != '\u007f' }.trim().take(200)
        .takeIf { it.contains(Regex("://|www\\.|[?=&]", RegexOption.IGNORE_CASE)).not() }
        .orEmpty()

/** Fontes com id unico e endereco; ordenadas pelo ordinal quando todas o tem, sem repeticao. */
internal fun selectableVodSources(item: ContentItem): List<PlaybackSource> {
    // The parent id must be plain digits, because the series rule allows no colon.
    if (contentKind(item) != "vod" || !validProfileContentIdentity("series", item.id.toString())) return emptyList()
    // An id seen twice excludes every copy, not just the later one.
    val duplicates = item.sources.groupingBy { it.id }.eachCount()
    val selectable = item.sources.filter {
        it.hasProviderId && duplicates[it.id] == 1 && validProfileContentIdentity("series", it.id.toString()) &&
            selectPlaybackAddress(item, it.id) != null
    }
    val withOrdinal = selectable.map { it to explicitVodSourceOrdinal(it) }
    // Sorts only when there are several sources, all with ordinals, all distinct; otherwise input
    // order is kept.
    return if (withOrdinal.size > 1 && withOrdinal.all { it.second != null } && withOrdinal.map { it.second }.toSet().size == withOrdinal.size) {
        withOrdinal.sortedBy { it.second }.map { it.first }
    } else withOrdinal.map { it.first }
}

/**
 * Any kind other than vod or series is always invalid.
 */
internal fun validProfileContentIdentity(kind: String, id: String): Boolean = when (kind) {
    "vod" -> id.matches(Regex("[0-9]{1,16}(?::[0-9]{1,16})?"))
    "series" -> id.matches(Regex("[0-9]{1,16}"))
    else -> false
}

internal fun vodCollectionMetadataCandidates(
    parent: ContentItem,
    parentCandidate: JSONObject,
): List<Pair<CatalogItem, JSONObject>> {
    if (parent.restricted || normalizedVodCollectionTitle(parent.name) == null) return emptyList()
    val sources = selectableVodSources(parent)
    // A collection requires that no source was dropped, 2 to 30 parts, ordinals exactly 1..n after
    // sorting, and no descriptive name. Shorts 2,1,3 pass; 1,2,4 fail.
    if (sources.size !in 2..30 || sources.size != parent.sources.size ||
        sources.map(::explicitVodSourceOrdinal) != (1..sources.size).toList() ||
        sources.any { descriptiveVodSourceTitle(it.name) || descriptiveVodSourceTitle(it.shortTitle) }) return emptyList()
    // getInt and getString throw JSONException if the parent candidate lacks sectionId or
    // categoryId.
    return sources.map { source ->
        vodSourceItem(parent, source).let { option ->
            option to JSONObject()
                .put("id", option.id)
                .put("kind", "vod")
                .put("parentId", parent.id.toString())
                .put("sourceId", source.id.toString())
                .put("name", option.title)
                .put("sectionId", parentCandidate.getInt("sectionId"))
                .put("categoryId", parentCandidate.getString("categoryId"))
                .put("collection", JSONObject()
                    .put("name", parent.name)
                    .put("ordinal", explicitVodSourceOrdinal(source))
                    .put("size", sources.size))
        }
    }
}


/** Prefere o nome descritivo, depois o titulo curto, o ordinal e por fim o id da fonte. */
internal fun vodSourceLabel(source: PlaybackSource): String {
    val name = safeVodSourceText(source.name)
    val shortTitle = safeVodSourceText(source.shortTitle)
    return when {
        descriptiveVodSourceTitle(name) -> name
        descriptiveVodSourceTitle(shortTitle) -> shortTitle
        // Example: name "Fonte 1" and shortTitle "1" are not descriptive, so the label becomes
        // "Opcao 1".
        explicitVodSourceOrdinal(source) != null -> "Opcao ${explicitVodSourceOrdinal(source)}"
        else -> shortTitle.ifBlank { name }.ifBlank { "Opcao ${source.id}" }
    }
}

internal fun vodSourceMetadataCandidate(
    parent: ContentItem,
    source: PlaybackSource,
    parentCandidate: JSONObject,
): JSONObject? {
    val selectableIds = selectableVodSources(parent).map(PlaybackSource::id).toSet()
    // Only sources that selectableVodSources keeps can get their own candidate.
    if (source.id !in selectableIds) return null
    val optionTitle = vodSourceLabel(source)
    val optionKey = Regex("[^a-z0-9]+").replace(showcaseName(optionTitle), " ").trim()
    if (optionKey.length < 4 || descriptiveVodSourceTitle(optionTitle).not() ||
        optionTitle.contains(Regex("https?://|www\\.|@|[\\\\/]", RegexOption.IGNORE_CASE))
    ) return null
    // The label must be unique among the labels of all parent sources, including unselectable
    // ones, and differ from the parent name.
    if (parent.sources.map { vodSourceLabel(it) }.count { showcaseName(it) == showcaseName(optionTitle) } != 1) return null
    if (showcaseName(optionTitle) == showcaseName(parent.name)) return null
    return JSONObject()
        .put("id", "${parent.id}:${source.id}")
        .put("kind", "vod")
        .put("parentId", parent.id.toString())
        .put("sourceId", source.id.toString())
        .put("name", optionTitle)
        .put("sectionId", parentCandidate.getInt("sectionId"))
        .put("categoryId", parentCandidate.getString("categoryId"))
}


/** Ate tres colecoes em que alguma opcao ainda nao tem arte. */
internal fun knownVodCollectionWarmups(
    candidates: List<Pair<ContentItem, JSONObject>>,
    hasArtwork: (CatalogItem) -> Boolean,
): List<Pair<ContentItem, List<Pair<CatalogItem, JSONObject>>>> = candidates
    .asSequence()
    .mapNotNull { (parent, candidate) ->
        vodCollectionMetadataCandidates(parent, candidate)
            .takeIf { children -> children.any { child -> !hasArtwork(child.first) } }
            ?.let { parent to it }
    }
    .take(3)
    .toList()

internal fun profileCatalogLookupTitle(item: CatalogItem): String? = when {
    // Source children with a colon id look up by the parent title when it is not blank.
    item.kind == "vod" && item.id.contains(':') -> item.parentTitle?.takeIf {
        it.isNotBlank()
    } ?: item.title
    else -> item.title
}

/**
 * Counts every addressable source, duplicates included, so selection may be required even when
 * selectableVodSources returns fewer.
 */
internal fun requiresVodSourceSelection(item: ContentItem): Boolean =
    contentKind(item) == "vod" && item.sources.count { selectPlaybackAddress(item, it.id) != null } > 1

/** O parametro nulo so define fonte unica; conteudos com escolha recebem a fonte escolhida. */
@Throws(CatalogException::class)
internal fun selectCatalogPlaybackAddress(item: ContentItem, sourceId: Long?): String? {
    if (contentKind(item) == "vod") {
        // A null id is only accepted when at most one source has an address.
        if (sourceId == null && requiresVodSourceSelection(item)) {
            throw CatalogException("Escolha uma opcao para assistir.")
        }
        sourceId?.let { requested ->
            if (selectableVodSources(item).none { it.id == requested }) {
                throw CatalogException("A opcao selecionada nao esta mais disponivel.")
            }
        }
    }
    return selectPlaybackAddress(item, sourceId)
}

internal fun vodSourceItem(parent: ContentItem, source: PlaybackSource): CatalogItem {
    // Throws IllegalArgumentException for a non-VOD parent or a source that is not selectable.
    require(contentKind(parent) == "vod" && selectableVodSources(parent).any { it.id == source.id })
    val label = vodSourceLabel(source)
    // Keeps the short title only when it adds information: shortTitle "2" with label "Opcao 2"
    // becomes empty.
    val shortTitle = safeVodSourceText(source.shortTitle).take(100).takeIf {
        it != label && label != "Opcao $it"
    }.orEmpty()
    // posterUrl starts empty, and the legacy title is only kept when the source name is blank.
    return CatalogItem(
        id = "${parent.id}:${source.id}",
        kind = "vod",
        number = parent.id.toString(),
        title = label,
        subtitle = shortTitle,
        description = "",
        imagePath = "",
        parentTitle = parent.name.filter { it.code >= 32 }.trim().take(200),
        legacyProviderTitle = source.legacyGeneratedName.takeIf { source.name.isBlank() },
    )
}
