/*
 * Pure helpers behind the snapshot store: episode ordering, lifetimes, merging a sighting into a
 * snapshot, scheduling re-checks and building badge text. observeEpisodeSnapshot produces the
 * value the store persists. episodeSnapshotLabel turns that value into the text whose change the
 * store reports to its caller.
 */
package com.zennoza.player.painel

/**
 * Orders by season first, then by episode, so (2,1) sorts after (1,10).
 */
internal fun compareEpisode(left: NativeEpisodeCoordinates, right: NativeEpisodeCoordinates): Int =
    compareValuesBy(left, right, NativeEpisodeCoordinates::season, NativeEpisodeCoordinates::episode)

/**
 * Thirty days in milliseconds, the span in which a new-episode mark still counts.
 */
internal const val EPISODE_NEW_TTL = 30L * 86_400_000L
/**
 * Ninety days in milliseconds, the span in which a snapshot stays live.
 */
internal const val EPISODE_SNAPSHOT_TTL = 90L * 86_400_000L

internal fun observeEpisodeSnapshot(
    previous: EpisodeSnapshot?,
    coordinates: NativeEpisodeCoordinates?,
    newAt: Long?,
    now: Long,
    nativeAddedAt: Long? = null,
): EpisodeSnapshot? {
    // An expired previous snapshot is treated as no history at all.
    val live = previous?.takeIf { now - EPISODE_SNAPSHOT_TTL <= it.observedAt && it.observedAt <= now }
    // Without coordinates, the live snapshot comes back unchanged, or null when there is none.
    val candidate = coordinates ?: return live
    // With highest (1,5), candidate (1,6) is an advance; (1,3) is not, so highest stays (1,5)
    // while available becomes (1,3).
    val advanced = live?.let { compareEpisode(candidate, it.highest) > 0 } == true
    // A supplied newAt counts only for a key with no live history, and only within the 30-day
    // window.
    val firstAnnouncement = newAt?.takeIf { now - EPISODE_NEW_TTL <= it && it <= now }
        ?.takeIf { live == null } != null
    val highest = when {
        live == null -> candidate
        compareEpisode(live.highest, candidate) > 0 -> live.highest
        else -> candidate
    }

    return EpisodeSnapshot(
        highest = highest,
        available = candidate,
        observedAt = now,
        newAt = when {
            advanced -> now
            firstAnnouncement -> newAt
            else -> live?.newAt
        },
        newEpisode = if (advanced || firstAnnouncement) candidate else live?.newEpisode,
        newKind = when {
            // Moving from highest (1,5) to (2,1) marks a new season, while a first announcement is
            // always EPISODE.
            advanced && live != null && candidate.season > live.highest.season -> EpisodeNovelty.SEASON
            !advanced && !firstAnnouncement -> live?.newKind ?: EpisodeNovelty.EPISODE
            else -> EpisodeNovelty.EPISODE
        },
        // Earliest plausible timestamp: 2000-01-01T00:00:00Z
        nativeAddedAtMs = listOfNotNull(live?.nativeAddedAtMs, nativeAddedAt)
            .filter { it in 946684800000L..now }
            .maxOrNull(),
    )
}

/**
 * A check is due when the key was never checked, was checked five minutes or more ago, or has a
 * check time after now.
 */
internal fun episodeSnapshotCheckDue(checkedAt: Long?, now: Long): Boolean =
    checkedAt == null || now - checkedAt !in 0 until 5L * 60_000L

/**
 * Only the first 12 distinct keys are considered; keys never checked come first, then the oldest
 * checks.
 */
internal fun episodeSnapshotCheckOrder(
    keys: List<String>,
    checkedAt: Map<String, Long>,
    now: Long,
): List<String> =
    keys.distinct().take(12)
        .filter { episodeSnapshotCheckDue(checkedAt[it], now) }
        .sortedWith(compareBy<String> { checkedAt[it] != null }.thenBy { checkedAt[it] ?: Long.MIN_VALUE })

internal fun episodeSnapshotLabel(snapshot: EpisodeSnapshot?, now: Long): String? =
    snapshot?.let {
        // An expired or future-dated snapshot gives no label.
        if (now - EPISODE_SNAPSHOT_TTL > it.observedAt || it.observedAt > now) {
            null
        } else if (
            it.newAt?.let { announcedAt -> now - EPISODE_NEW_TTL <= announcedAt && announcedAt <= now } == true &&
            it.newEpisode == it.available
        ) {
            // The new badge shows only while newEpisode equals available; SEASON at (2,1) gives
            // "NOVA TEMPORADA • T2 E1", otherwise the label reads "ATÉ T2 E1".
            val label = if (
                it.newKind == EpisodeNovelty.SEASON &&
                it.available.season > 0
            ) "NOVA TEMPORADA •" else "NOVO EP •"
            "$label T${it.available.season} E${it.available.episode}"
        } else {
            "ATÉ T${it.available.season} E${it.available.episode}"
        }
    }
