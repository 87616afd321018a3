/*
 * Holds a preview's volume plus flags for audio-focus and noisy-audio handling.
 */
package com.zennoza.player.painel

data class LiveChannelPreviewAudioPolicy(
    val volume: Float,
    val handleAudioFocus: Boolean,
    val handleAudioBecomingNoisy: Boolean,
)
