/*
 * Maps sports fixtures' free-text broadcaster and provider strings to channel names and picks
 * matching entries from an authorized channel list. Every comparison uses normalized text (accents
 * stripped, lower-case, punctuation turned into single spaces) or group keys, which also drop
 * quality tags, alternate markers and known aliases. Both forms are memoized in small LRU caches.
 * Numbered channel families get ordinals: explicit numbers are kept, and bare mentions share free
 * ordinals among fixtures whose three-hour kickoff windows overlap.
 */
package com.zennoza.player.painel

import java.text.Normalizer
import java.util.Locale

internal object SportsChannelPolicy {
    /**
     * Each kickoff is treated as occupying three hours. Fixtures compete for ordinals only when
     * these spans intersect.
     */
    private const val MATCH_WINDOW_MS = 3L * 60L * 60L * 1000L
    /**
     * Ordinals are drawn only from 1 through this value, and a component's capacity is capped here
     * too.
     */
    private const val MAX_GROUPS = 12
    private val marks = Regex("\\p{M}+")
    private val nonWords = Regex("[^A-Za-z0-9]+")
    /**
     * Runs on normalized text, so it matches lower-case 'alter' or 'alternativo' with an optional
     * number, e.g. 'alternativo 2'.
     */
    private val alternate = Regex("\\balter(?:nativo)?\\s*\\d*\\b")
    /**
     * 'h 265' is how normalization renders a tag such as 'H.265'.
     */
    private val quality = Regex("\\b(?:full hd|fhd|uhd|4k|hd|sd|h 265|hevc)\\b")
    private val whitespace = Regex("\\s+")
    /**
     * Matches a whole key of 'max' or 'hbo max', with an optional number that may be attached, as
     * in 'max2'.
     */
    private val maxPlatform = Regex("^(?:hbo\\s*)?max(?:\\s*(\\d+))?$")
    private val normalizedNames = BoundedCaseCache()
    private val groupNames = BoundedCaseCache()

    /**
     * The token is the lower-case word matched for the family in normalized text.
     */
    enum class Family(val token: String) {
        PREMIERE("premiere"),
        ESPN("espn"),
        DISNEY("disney"),
        SPORTV("sportv"),
        HBO_MAX("hbo max")
    }

    /**
     * Families are tried in enum order, so a name mentioning several returns the earliest
     * declared. The patterns are lower-case, so callers pass group keys or normalized text.
     */
    fun familyFor(channelName: String): Family? {
        return Family.values().firstOrNull { familyMention(channelName, it) != null }
    }

    /**
     * Returns null when the family is not mentioned, and 1 when it is named without a number:
     * 'espn 4' gives 4, while 'espn brasil' and 'premiere clube' give 1. HBO Max is stricter: the
     * whole string must be 'hbo max' plus an optional number, so 'max 2' yields null.
     */
    fun familyOrdinal(channelName: String, family: Family): Int? {
        if (family == Family.HBO_MAX) {
            val match = Regex("^hbo max(?:\\s+(\\d+))?$").find(channelName) ?: return null
            return match.groupValues[1].toIntOrNull() ?: 1
        }
        if (familyMention(channelName, family) == null) return null
        if (family == Family.PREMIERE && Regex("\\bpremiere\\s+clubes?\\b").containsMatchIn(channelName)) return 1
        return Regex("\\b${family.token}(?:\\s+brasil)?\\s*(\\d+)?\\b")
            .find(channelName)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull() ?: 1
    }

    fun channelGroupKey(channelName: String): String {
        // Long names bypass the cache so it never holds oversized keys. The lock is needed because
        // the access-ordered map reorders itself even on reads.
        if (channelName.length > 256) return uncachedGroupKey(channelName)
        return synchronized(groupNames) {
            groupNames.getOrPut(channelName) { uncachedGroupKey(channelName) }
        }
    }

    private fun uncachedGroupKey(channelName: String): String {
        // Example: 'ESPN 2 HD Alternativo' normalizes to 'espn 2 hd alternativo', then loses
        // 'alternativo' and 'hd' and becomes 'espn 2'.
        val name = normalized(channelName)
            .replace(alternate, " ")
            .replace(quality, " ")
            .replace(whitespace, " ")
            .trim()
        when (name) {
            "amazon prime", "amazon prime video" -> return "prime video"
            "tnt sports" -> return "tnt"
            "prime video" -> return "prime video"
        }
        // Any max key becomes 'hbo max N' with leading zeros dropped, or plain 'hbo max' after
        // trim: 'max 02' gives 'hbo max 2', and 'max' gives 'hbo max'.
        val max = maxPlatform.find(name)
        val ordinal = max?.groupValues?.get(1)?.let { it.toIntOrNull()?.toString() ?: it }
        return if (max != null) {
            "hbo max $ordinal".trim()
        } else {
            name
        }
    }

    fun groupKey(channelName: String): String = channelGroupKey(channelName)

    fun normalized(channelName: String): String {
        if (channelName.length > 256) return uncachedNormalized(channelName)
        return synchronized(normalizedNames) {
            normalizedNames.getOrPut(channelName) { uncachedNormalized(channelName) }
        }
    }

    /**
     * The fixture is found in the agenda by id and sport, or appended when absent. Its ordinals
     * depend on every other fixture in the same time window.
     */
    fun automaticNames(fixture: SportsFixture, agenda: List<SportsFixture>): List<String> {
        val group = agenda.toMutableList()
        val index = group.indexOfFirst { it.id == fixture.id && it.sport == fixture.sport }.takeIf { it >= 0 }
            ?: group.size.also { group += fixture }
        return automaticNames(group).getOrElse(index) { emptyList() }
    }

    private fun automaticNames(group: List<SportsFixture>): List<List<String>> {
        val requests = group.map(::request)
        val intervals = group.map { fixture ->
            parseSportsKickoff(fixture.kickoff)?.let { Interval(it, it + MATCH_WINDOW_MS) }
        }
        // Explicit numbers are assigned first and never changed. The loop below fills only
        // families that a fixture named without any number.
        val assigned = Array(group.size) { mutableMapOf<Family, List<Int>>() }
        requests.forEachIndexed { index, request ->
            request.families.forEach { (family, value) ->
                if (value.explicit.isNotEmpty()) assigned[index][family] = value.explicit.toList()
            }
        }
        Family.values().forEach { family ->
            // Fixtures naming the family without a number get free ordinals, shared by overlapping kickoffs
            val unnumbered = requests.indices.filter { requests[it].families[family]?.explicit?.isEmpty() == true }
            val pending = unnumbered.toMutableSet()
            // Each pass takes the lowest pending fixture and expands it to everything transitively
            // overlapping it. It then removes that whole component, so each component is processed
            // once.
            while (pending.isNotEmpty()) {
                val index = pending.min()
                val component = overlapComponent(index, unnumbered, intervals)
                pending -= component.toSet()
                val region = component.mapNotNull { intervals[it] }
                // Ordinals explicitly requested by fixtures running at the same time are not available
                val blocked = requests.indices
                    .filter { other -> intervals[other]?.let { interval -> region.any { interval.overlaps(it) } } == true }
                    .flatMap { requests[it].families[family]?.explicit.orEmpty() }
                    .toSet()
                // Example: unnumbered ESPN fixtures at 16:00 and 17:00 overlap, so the peak is 2.
                // If a 16:30 fixture asked for ESPN 1, blocked is {1}, and both fixtures get [2,
                // 3].
                val capacity = peakConcurrency(component, intervals).coerceAtMost(MAX_GROUPS)
                val allocated = (1..MAX_GROUPS).filterNot { it in blocked }.take(capacity)
                // Every fixture in a component receives the same list. A fixture without a kickoff
                // forms its own component and gets [1].
                component.forEach { assigned[it][family] = allocated }
            }
        }
        // Labels sort by where their family or independent name first appeared in the providers,
        // then by ordinal, then by normalized name. Repeated labels are removed.
        return group.indices.map { index ->
            requests[index].families.flatMap { (family, request) ->
                assigned[index][family].orEmpty().map { ordinal -> Triple(request.order, ordinal, familyLabel(family, ordinal)) }
            }.plus(requests[index].independent.map { (order, name) -> Triple(order, 0, name) })
                .sortedWith(compareBy({ it.first }, { it.second }, { normalized(it.third) }))
                .map { it.third }
                .distinct()
        }
    }

    data class Interval(val start: Long, val end: Long)

    /**
     * Builds the transitive overlap closure from seed among candidates that have a kickoff. It
     * rescans until a pass adds nothing, because a later addition can bridge to a candidate
     * skipped earlier.
     */
    private fun overlapComponent(seed: Int, candidates: List<Int>, intervals: List<Interval?>): List<Int> {
        if (intervals[seed] == null) return listOf(seed)
        val result = linkedSetOf(seed)
        var changed: Boolean
        do {
            changed = false
            candidates.forEach { candidate ->
                val candidateInterval = intervals[candidate] ?: return@forEach
                if (candidate !in result && result.any { intervals[it]?.overlaps(candidateInterval) == true }) {
                    result += candidate
                    changed = true
                }
            }
        } while (changed)
        return result.toList()
    }

    /**
     * At equal times, ends (-1) sort before starts (+1), so a match ending exactly when another
     * begins is not counted as concurrent, consistent with overlaps. The result is at least 1, so
     * kickoff-less components still get an ordinal.
     */
    private fun peakConcurrency(component: List<Int>, intervals: List<Interval?>): Int {
        val events = component.flatMap { index ->
            intervals[index]?.let { listOf(it.start to 1, it.end to -1) }.orEmpty()
        }.sortedWith(compareBy<Pair<Long, Int>> { it.first }.thenBy { it.second })
        var active = 0
        var peak = 0
        events.forEach { (_, delta) ->
            active += delta
            peak = maxOf(peak, active)
        }
        return peak.coerceAtLeast(1)
    }

    private fun Interval.overlaps(other: Interval): Boolean = start < other.end && other.start < end

    /**
     * Unless overridden, the input is split on '/', ',', ';', ' e ' and '&', and platform aliases
     * become short terms. 'HBO Max 2' yields 'Max 2' and 'Max2', while a bare 'Max' yields 'Max'.
     * Terms under two characters are dropped.
     */
    fun searchQueries(fixture: SportsFixture): List<String> {
        if (fixture.channelsOverridden) {
            return fixture.broadcasters.map { it.trim() }.filter { it.length >= 2 }.distinctBy(::normalized).take(60)
        }
        val providers = (if (fixture.broadcasters.isEmpty()) fixture.providers else fixture.broadcasters).take(60)
        val queries = providers.flatMap { provider ->
            provider.split(Regex("\\s*(?:/|,|;|\\s+e\\s+|&)\\s*")).take(20).flatMap { part ->
                val group = channelGroupKey(part)
                when {
                    group == "tnt" -> listOf("TNT")
                    group == "prime video" -> listOf("Prime Video")
                    familyFor(group) == Family.HBO_MAX -> {
                        val ordinal = explicitOrdinals(group, Family.HBO_MAX).singleOrNull()
                        if (ordinal != null) listOf("Max $ordinal", "Max$ordinal") else listOf("Max")
                    }
                    else -> listOf(part.trim())
                }
            }
        }
        return queries.filter { it.length >= 2 }.distinctBy(::normalized).take(60)
    }

    /**
     * Returns only authorized candidates, deduplicated by normalized name and capped at 60.
     * Overridden fixtures match each broadcaster by exact normalized name, in broadcaster order.
     */
    fun select(fixture: SportsFixture, agenda: List<SportsFixture>, authorizedCandidates: List<String>): List<String> {
        if (authorizedCandidates.isEmpty()) return emptyList()
        val candidates = authorizedCandidates.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy(::normalized)
        if (fixture.channelsOverridden) {
            return fixture.broadcasters.mapNotNull { requested -> candidates.firstOrNull { normalized(it) == normalized(requested) } }
                .distinctBy(::normalized)
                .take(60)
        }
        // Lazy, so the agenda-wide allocation runs only when broadcasters are empty or an
        // unnumbered HBO Max item needs expanding.
        val automatic by lazy { automaticNames(fixture, agenda) }
        val game = if (fixture.broadcasters.isEmpty()) automatic else fixture.broadcasters
        // An unnumbered HBO Max item is replaced by the HBO Max labels allocated to this fixture,
        // or by 'HBO Max 1' when there are none.
        val expanded = game.flatMap { value ->
            value.split(Regex("\\s*(?:/|,|;|\\s+e\\s+|&)\\s*")).flatMap { item ->
                if (channelGroupKey(item) == "hbo max") automatic.filter { familyFor(channelGroupKey(it)) == Family.HBO_MAX }.ifEmpty { listOf("HBO Max 1") } else listOf(item)
            }
        }
        return expanded.flatMap { variantsFor(it, candidates) }.distinctBy(::normalized).take(60)
    }

    /**
     * Falls through three levels: candidates sharing the requested group key; then, for a numbered
     * family, the single best group with the same family and ordinal; then whole-word containment
     * either way. TNT stops after the first level.
     */
    fun variantsFor(requestedChannel: String, authorizedCandidates: List<String>): List<String> {
        val candidates = authorizedCandidates.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy(::normalized)
        val group = channelGroupKey(requestedChannel)
        val groupMatches = candidates.filter { channelGroupKey(it) == group }
        if (groupMatches.isNotEmpty()) return groupMatches
        if (group == "tnt") return emptyList()
        val family = familyFor(group)
        val ordinal = family?.let { familyOrdinal(group, it) }
        if (family != null && ordinal != null) {
            // Example: for 'ESPN 2' with only 'ESPN Brasil 2 HD' authorized, no key equals 'espn
            // 2'. However, 'espn brasil 2' is ESPN with ordinal 2, so all candidates with that key
            // are returned. Ties go to familyGroupPreference, then alphabetical key.
            val sameFamily = candidates.map(::channelGroupKey).distinct()
                .filter { familyFor(it) == family && familyOrdinal(it, family) == ordinal }
                .minWithOrNull(compareBy({ familyGroupPreference(it, family) }, { it }))
            return sameFamily?.let { resolved -> candidates.filter { channelGroupKey(it) == resolved } } ?: emptyList()
        }
        val requestedKey = normalized(requestedChannel)
        return candidates.filter { candidate ->
            val candidateKey = normalized(channelGroupKey(candidate))
            containsPhrase(candidateKey, requestedKey) || containsPhrase(requestedKey, candidateKey)
        }
    }

    /**
     * explicit holds the numbers 1 to 12 written right after the family name, and is empty when
     * the family was named bare.
     */
    data class FamilyRequest(val order: Int, val explicit: Set<Int>)
    data class Request(
        val families: Map<Family, FamilyRequest>,
        val independent: List<Pair<Int, String>>
    )

    /**
     * Strips a '(YouTube)' marker from each part. Parts mentioning any family feed every family
     * they mention; the remaining parts become independent names, cut to 100 characters. Order is
     * the part index times 10,000 plus the mention's position. A family seen in several parts
     * keeps the earliest order and the union of numbers.
     */
    private fun request(fixture: SportsFixture): Request {
        val families = LinkedHashMap<Family, FamilyRequest>()
        val independent = ArrayList<Pair<Int, String>>()
        val parts = fixture.providers.take(60)
            .flatMap { it.split(Regex("\\s*(?:/|,|;|\\s+e\\s+|&)\\s*")).take(20) }
            .take(60)
        parts.forEachIndexed { sourceOrder, rawPart ->
            val cleaned = rawPart.replace(Regex("(?i)\\(\\s*you\\s*tube\\s*\\)"), " ").replace(Regex("\\s+"), " ").trim()
            val normalized = normalized(cleaned)
            if (normalized.isEmpty()) return@forEachIndexed
            val mentions = Family.values().mapNotNull { family ->
                familyMention(normalized, family)?.let { family to Triple(it.range.first, family, explicitOrdinals(normalized, family)) }
            }
            if (mentions.isEmpty()) {
                independent += (sourceOrder * 10_000) to cleaned.take(100)
            } else {
                mentions.forEach { (family, mention) ->
                    val order = sourceOrder * 10_000 + mention.first
                    val existing = families[family]
                    families[family] = FamilyRequest(
                        order = minOf(existing?.order ?: order, order),
                        explicit = (existing?.explicit ?: emptySet()) + mention.third
                    )
                }
            }
        }
        return Request(families, independent)
    }

    /**
     * Only digits directly after the token count: 'sportv 2 sportv 3' gives {2, 3}, while 'espn
     * brasil 2' gives none. 'premiere clube' adds 1.
     */
    private fun explicitOrdinals(normalized: String, family: Family): Set<Int> {
        val pattern = if (family == Family.HBO_MAX) "(?:hbo\\s*max|max)" else family.token
        val ordinals = Regex("\\b$pattern\\s*(\\d+)\\b")
            .findAll(normalized)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .filter { it in 1..12 }
            .toSet()
        return if (family == Family.PREMIERE && Regex("\\bpremiere\\s+clubes?\\b").containsMatchIn(normalized)) ordinals + 1 else ordinals
    }

    /**
     * Ordinal 1 is omitted for Premiere, SporTV and ESPN. HBO Max and Disney always carry the
     * number, as in 'Disney + 1'.
     */
    private fun familyLabel(family: Family, ordinal: Int): String = when (family) {
        Family.PREMIERE -> if (ordinal == 1) "Premiere" else "Premiere $ordinal"
        Family.HBO_MAX -> "HBO Max $ordinal"
        Family.DISNEY -> "Disney + $ordinal"
        Family.SPORTV -> if (ordinal == 1) "SporTV" else "SporTV $ordinal"
        Family.ESPN -> if (ordinal == 1) "ESPN" else "ESPN $ordinal"
    }

    /**
     * The trailing whitespace, digit or end check keeps 'espn' from matching inside 'espnews'
     * while allowing 'espn2'. A bare 'max' counts as HBO Max.
     */
    private fun familyMention(normalized: String, family: Family): MatchResult? {
        val pattern = when (family) {
            Family.PREMIERE -> "\\bpremiere\\b"
            Family.HBO_MAX -> "\\b(?:hbo\\s*max|max)(?:\\s|\\d|$)"
            else -> "\\b${family.token}(?:\\s|\\d|$)"
        }
        return Regex(pattern).find(normalized)
    }

    private fun containsPhrase(container: String, phrase: String): Boolean =
        " $container ".contains(" $phrase ")

    // Lower values are preferred when several group keys share the requested family and ordinal
    private fun familyGroupPreference(key: String, family: Family): Int = when (family) {
        Family.HBO_MAX -> if (key == "hbo max 1") 0 else 1
        Family.PREMIERE -> if (containsPhrase(key, "premiere clubes")) 0 else 1
        Family.DISNEY -> if (Regex("\\bdisney\\s*1\\b").containsMatchIn(key)) 0 else 1
        // SporTV and ESPN prefer a key without an explicit 1, so 'sportv' beats 'sportv 1' for
        // ordinal 1.
        Family.SPORTV -> if (Regex("\\bsportv\\s*1\\b").containsMatchIn(key)) 1 else 0
        Family.ESPN -> if (Regex("\\bespn\\s*1\\b").containsMatchIn(key)) 1 else 0
    }

    /**
     * Example: 'Clássicos-TV' loses its accent mark and hyphen and becomes 'classicos tv'.
     */
    private fun uncachedNormalized(channelName: String): String = Normalizer
        .normalize(channelName, Normalizer.Form.NFKD)
        .replace(marks, "")
        .replace(nonWords, " ")
        .trim()
        .lowercase(Locale.ROOT)

    /**
     * Access ordering plus this check evicts the least recently used entry once more than 4096 are
     * held.
     */
    private class BoundedCaseCache : LinkedHashMap<String, String>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 4096
    }
}
