/*
 * Derives catalog display hints: an episode badge for series and a recent-addition flag for VOD
 * and series. applyNativeCatalogPresentation checks that the catalog item still matches its native
 * record and keeps episode snapshots from the last 90 days. It then takes the newest of the native
 * added time and the snapshots' added times. resolvedEpisodeSnapshotLabel chooses the badge text,
 * and recentCatalogAddition is the shared 30-day test. catalogNoveltyEvidenceMessage counts dated
 * and recent items in a diagnostic string.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal fun applyNativeCatalogPresentation(
    item: CatalogItem,
    native: ContentItem,
    snapshots: List<EpisodeSnapshot> = emptyList(),
    now: Long = System.currentTimeMillis(),
): CatalogItem {
    // Any mismatch in restriction, id, kind, title or year returns the item unchanged, so
    // mismatched data is never decorated.
    if (native.restricted ||
        item.id != native.id.toString() ||
        item.kind != contentKind(native) ||
        item.title != native.name ||
        item.providerYear != native.year
    ) {
        return item
    }
    // The range is inclusive from 90 days back to now, so future-dated snapshots are dropped.
    val recentSnapshots = snapshots.filter { it.observedAt in (now - 90L * 24L * 60L * 60L * 1_000L)..now }
    val authoritativeObservedAt = native.addedAtMs?.let { listOf(it) }.orEmpty()
    val catalogObservedAt = when (item.kind) {
        "series" -> recentSnapshots.mapNotNull(EpisodeSnapshot::nativeAddedAtMs)
        else -> emptyList()
    }
    // Null when there are no dates, which recentCatalogAddition treats as false.
    val newestObservedAtMs = (catalogObservedAt + authoritativeObservedAt).maxOrNull()
    return item.copy(
        episodeBadge = if (item.kind == "series") {
            resolvedEpisodeSnapshotLabel(recentSnapshots, now)
        } else {
            item.episodeBadge
        },
        recentlyAdded = item.kind in setOf("vod", "series") && newestObservedAtMs.recentCatalogAddition(now),
    )
}

internal fun catalogNoveltyEvidenceMessage(items: List<ContentItem>, now: Long = System.currentTimeMillis()): String {
    val relevant = items.filterNot(ContentItem::restricted).filter { contentKind(it) in setOf("vod", "series") }.take(120)
    return buildString {
        append("items=")
        append(relevant.size)
        append(" addedDated=")
        append(relevant.count { it.addedAtMs != null })
        append(" addedRecent=")
        append(relevant.count { it.addedAtMs.recentCatalogAddition(now) })
        append(" episodeDated=")
        append(relevant.count { contentKind(it) == "series" && it.episodeUpdatedAtMs != null })
        append(" episodeRecent=")
        append(relevant.count { contentKind(it) == "series" && it.episodeUpdatedAtMs.recentCatalogAddition(now) })
    }
}

internal fun Long?.recentCatalogAddition(now: Long): Boolean {
    val timestamp = this ?: return false
    // The window is 30 days, or 2,592,000,000 ms; a timestamp 31 days old gives false.
    return timestamp in (now - 30L * 24L * 60L * 60L * 1_000L)..now
}

internal fun resolvedEpisodeSnapshotLabel(snapshots: List<EpisodeSnapshot>, now: Long): String? {
    val relevant = snapshots.filter { it.observedAt in (now - 90L * 24L * 60L * 60L * 1_000L)..now }
    val snapshot = relevant.maxByOrNull(EpisodeSnapshot::observedAt) ?: return null
    val current = episodeSnapshotLabel(snapshot.copy(newEpisode = null), now)
    val currentHighest = checkNotNull(
        relevant.maxWithOrNull { left, right -> compareEpisode(left.highest, right.highest) },
    ).highest
    // If the latest snapshot is not at the highest episode seen, or a same-time snapshot
    // disagrees, the plain label without novelty is used.
    if (snapshot.available != currentHighest) {
        return current
    }
    val competingLatest = relevant.any {
        it.observedAt == snapshot.observedAt && it.available != snapshot.available
    }
    if (competingLatest) {
        return current
    }
    val recentDelta = relevant.filter {
        it.available == snapshot.available &&
            it.newEpisode == snapshot.available &&
            it.newAt.recentCatalogAddition(now)
    }.maxWithOrNull(
        compareBy<EpisodeSnapshot> { it.newKind == EpisodeNovelty.SEASON }
            .thenBy(EpisodeSnapshot::newAt),
    ) ?: return current
    return episodeSnapshotLabel(recentDelta, now) ?: current
}

/** The comparison an episode sort hands over: [compare]'s result as an Int. */
fun compareWithFunction(compare: Function2<Any?, Any?, Any?>, a: Any?, b: Any?): Int = (compare(a, b) as Number).toInt()
