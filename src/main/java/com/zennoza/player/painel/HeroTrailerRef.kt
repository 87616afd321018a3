/*
 * Immutable trailer lease holding the title id, file URL, clip length and expiry.
 */
package com.zennoza.player.painel

data class HeroTrailerRef(
    val tmdbId: Long,
    val url: String,
    val durationSeconds: Int,
    val expiresAt: Long,
)
