/*
 * Holds the trailer dialog width and the player height, both in pixels.
 */
package com.zennoza.player.painel

internal data class YouTubeTrailerLayout(
    val dialogWidthPx: Int,
    val playerHeightPx: Int,
)
