/*
 * Holds the display state of the live favorite toggle: glyph, label, color and enabled flag.
 */
package com.zennoza.player.painel

internal data class LiveFavoriteActionPresentation(
    val glyph: String,
    val contentDescription: String,
    val iconColor: Int,
    val enabled: Boolean,
    val primaryBackground: Boolean = false,
)
