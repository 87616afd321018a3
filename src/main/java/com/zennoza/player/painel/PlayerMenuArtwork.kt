/*
 * Pairs a fallback artwork kind with an optional image path.
 */
package com.zennoza.player.painel

data class PlayerMenuArtwork(
    val fallback: PlayerMenuFallback,
    val imagePath: String?,
)
