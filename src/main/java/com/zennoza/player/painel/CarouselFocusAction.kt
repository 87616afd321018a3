/*
 * Carries a consume flag and an optional target index for carousel focus handling.
 */
package com.zennoza.player.painel

data class CarouselFocusAction(
    val consume: Boolean,
    val targetIndex: Int? = null
)
