/*
 * Holds the rows that matched the authorized catalog, together with a deferred flag.
 */
package com.zennoza.player.painel

data class ContinueWatchingResult(
    val entries: List<ContinueWatchingEntry>,
    /** True when saved rows exist but this authorized catalog cannot resolve them yet. */
    val deferred: Boolean
)
