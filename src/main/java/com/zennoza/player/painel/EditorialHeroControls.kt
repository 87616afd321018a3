/*
 * Holds the hero action button sizes and navigation insets, in dp.
 */
package com.zennoza.player.painel

internal data class EditorialHeroControls(
    val actionWidthDp: Int,
    val actionMinHeightDp: Int,
    val navigationEndDp: Int,
    val navigationBottomDp: Int,
)
