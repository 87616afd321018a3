/*
 * Outcome of the lookup, which by default is neither validated nor cancelled and has zero elapsed
 * time.
 */
package com.zennoza.player

internal data class TvBusNativeDnsSelection(
    val validated: Boolean = false,
    val cancelled: Boolean = false,
    val elapsedMs: Long = 0L
)
