/*
 * Non-negative dp rectangle; right and bottom are computed from origin plus size.
 */
package com.zennoza.player.painel

data class DpBounds(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
) {
    init {
        require(left >= 0 && top >= 0 && width >= 0 && height >= 0)
    }

    val right: Int get() = left + width

    val bottom: Int get() = top + height
}
