/*
 * Immutable subtitle name and address pair, compared by value.
 */
package com.zennoza.player

data class SubtitleSource(val name: String, val address: String)
