/*
 * Holds a menu logo's width and height in density-independent pixels.
 */
package com.zennoza.player.painel

data class MenuLogoSize(val widthDp: Int, val heightDp: Int)
