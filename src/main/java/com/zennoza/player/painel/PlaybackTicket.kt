/*
 * Holds five string fields for one playback ticket, with data-class equality and copy.
 */
package com.zennoza.player.painel

data class PlaybackTicket(
    val path: String,
    val expiresAt: String,
    val containerExtension: String,
    val attemptId: String,
    val kind: String
)
