/*
 * Picks the movie details layout from the available width: a poster size clamped by width class,
 * then whether the space left still fits the info column beside it.
 */
package com.zennoza.player.painel

/**
 * Pure sizing rules for the movie details surface. Width is the available dialog
 * width, while density scales the minimum info column width to pixels.
 * Non-finite density values fall back to 1.
 */
internal data class VodDetailsLayout(
    val sideBySide: Boolean,
    val wide: Boolean,
    val posterWidth: Int,
) {
    /**
     * Keeps a 2:3 poster, so a 200 px poster is 300 px tall.
     */
    val posterHeight: Int
        get() = posterWidth * 3 / 2

    companion object {
        fun calculate(widthPx: Int, density: Float, landscape: Boolean): VodDetailsLayout {
            val width = widthPx.coerceAtLeast(160)
            // Density is capped at 3, so the info column minimum is at most 450 px.
            val safeDensity = if (density.isFinite()) density.coerceAtMost(3.0f) else 1f
            val wide = width >= 600
            val defaultPoster = if (wide) {
                (width / 4).coerceIn(
                    160,
                    if (landscape) {
                        240
                    } else {
                        220
                    },
                )
            } else {
                (width * 0.31f)
                    .toInt()
                    .coerceIn(88, 132)
            }
            // Example: width 800, density 2, landscape gives poster 800/4 = 200, and 800 - 200 -
            // 16 = 584 is at least 300, so the layout is side by side.
            val sideBySide = width - defaultPoster - 16 >=
                (150 * safeDensity).toInt()
            val posterWidth = if (sideBySide) {
                defaultPoster
            } else {
                // Width is at least 160 here, so the stacked poster is always 128 px.
                minOf(128, width)
            }
            return VodDetailsLayout(
                sideBySide = sideBySide,
                wide = wide && sideBySide,
                posterWidth = posterWidth,
            )
        }
    }
}
