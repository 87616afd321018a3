/*
 * Pairs a hero trailer's playback volume with whether audio focus is handled.
 */
package com.zennoza.player.painel

data class HeroTrailerAudioPolicy(
    val volume: Float,
    val handleAudioFocus: Boolean,
)
