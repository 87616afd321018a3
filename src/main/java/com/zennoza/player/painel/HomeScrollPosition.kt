/*
 * Holds a two-dimensional scroll offset as integer x and y values.
 */
package com.zennoza.player.painel

data class HomeScrollPosition(
    val x: Int,
    val y: Int,
)
