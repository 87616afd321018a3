/*
 * Outcome of a cache lookup; the defaults describe a rejected, empty, non-refreshable result.
 */
package com.zennoza.player.painel

internal data class HeroTrailerBatchResult(
    val trailers: Map<String, HeroTrailerRef> = emptyMap(),
    val refreshEligible: Boolean = false,
    val accepted: Boolean = false
)
