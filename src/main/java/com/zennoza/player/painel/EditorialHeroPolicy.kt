/*
 * Pure helpers for the editorial hero: they choose its titles, size its content and controls, and
 * cycle between slides. The number of candidates chosen gives the slide total that
 * editorialHeroTarget wraps around, and both are bounded by EDITORIAL_HERO_LIMIT. The layout
 * helpers clamp negative inputs before comparing or combining them.
 */
package com.zennoza.player.painel

internal const val EDITORIAL_HERO_LIMIT = 5

/**
 * Picks up to [EDITORIAL_HERO_LIMIT] distinct vod/series titles for the hero: only the hero list when
 * [showcaseIsLimited] is set and it is not empty, otherwise hero, featured and recent in that order.
 */
internal fun editorialHeroCandidates(
    home: GroupHome,
    showcaseIsLimited: Boolean,
): List<CatalogItem> {
    val ordered = if (showcaseIsLimited && home.hero.isNotEmpty()) {
        home.hero
    } else {
        home.hero + home.featured + home.recent
    }
    return ordered.asSequence()
        .filter { it.kind in listOf("vod", "series") && !it.id.isBlank() }
        .distinctBy { "${it.kind}:${it.id}" }
        .take(EDITORIAL_HERO_LIMIT)
        .toList()
}

/** The capped content width, limited to the viewport minus its padding; never below 1 dp. */
internal fun editorialHeroContentWidth(
    fullWidthDp: Int,
    maxContentWidthDp: Int,
    horizontalScreenPaddingDp: Int,
): Int {
    // Example: full 400, padding 32 and max 600 give a viewport of 368 and a width of 368.
    val viewportWidth = (fullWidthDp - horizontalScreenPaddingDp).coerceAtLeast(1)
    return minOf(maxContentWidthDp.coerceAtLeast(1), viewportWidth)
}

internal fun editorialHeroControls(phonePortrait: Boolean): EditorialHeroControls =
    if (phonePortrait) EditorialHeroControls(132, 38, 13, 10)
    else EditorialHeroControls(168, 44, 20, 16)

internal fun editorialHeroMeasuredHeight(
    intrinsicHeightDp: Int,
    stackedBoundsDp: Int,
    topOffsetDp: Int,
): Int = maxOf(intrinsicHeightDp.coerceAtLeast(0), stackedBoundsDp.coerceAtLeast(0) + topOffsetDp.coerceAtLeast(0))

/**
 * The sum starts as a Long so that adding large widths cannot overflow Int, and a separate row is
 * needed only when the lockup strictly exceeds the content width.
 */
internal fun editorialHeroNavigationNeedsOwnRow(
    contentWidthDp: Int,
    logoWidthDp: Int,
    logoHorizontalPeekDp: Int,
    lockupGapDp: Int,
    navigationWidthDp: Int,
    navigationMarginDp: Int,
): Boolean = (lockupGapDp.toLong().coerceAtLeast(0L) + logoWidthDp.coerceAtLeast(0) +
        navigationMarginDp.coerceAtLeast(0) + logoHorizontalPeekDp.coerceAtLeast(0) +
        navigationWidthDp.coerceAtLeast(0)) >
    contentWidthDp.coerceAtLeast(0)

internal fun editorialHeroTarget(
    current: Int,
    movement: Int,
    total: Int,
): Int? {
    if (total !in 1..EDITORIAL_HERO_LIMIT || movement !in -1..1) return null
    // Adding total before the modulo keeps a step back from 0 non-negative: current 0, movement -1
    // and total 5 give 4.
    return (current.coerceIn(0, total - 1) + movement + total) % total
}
