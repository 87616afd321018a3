/*
 * Helpers that keep a refreshed editorial home stable for display and pick the hero image size.
 */
package com.zennoza.player.painel

/** Hero image size as a (width, height) pair: the smaller one up to 192 MiB, the larger one above. */
internal fun editorialHeroImageDimensions(byteCount: Long): Pair<Int, Int> =
    if (byteCount <= 201_326_592L) Pair(640, 960)
    else Pair(1280, 1536)

/** Keeps the current hero order across refreshes, taking each item's newer copy from the incoming home. */
internal fun stableEditorialHome(current: GroupHome, incoming: GroupHome): GroupHome {
    if (current.groupId != incoming.groupId) return incoming
    val currentLead = editorialHeroCandidates(current, showcaseName(current.title) == "destaques")
    if (currentLead.isEmpty()) return incoming
    // Later sections win on duplicate identities, because associateBy keeps the last value for a
    // key.
    val byIdentity = (incoming.hero + incoming.featured + incoming.recent).associateBy(::heroTrailerIdentity)
    val preserved = currentLead.map { item -> byIdentity[heroTrailerIdentity(item)] ?: item }
    // previewPending is cleared because the preserved hero already has titles to show.
    return incoming.copy(hero = preserved, previewPending = false)
}
