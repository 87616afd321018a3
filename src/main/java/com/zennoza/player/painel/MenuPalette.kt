/*
 * Bundles the five integer values a menu uses for accent, dark, pressed and focus styling.
 */
package com.zennoza.player.painel

data class MenuPalette(val accent: Int, val dark: Int, val pressed: Int, val focus: Int, val focusBorder: Int)
