/*
 * Records a diagnostic result with its resolver, defaulting to "none", and the elapsed
 * milliseconds.
 */
package com.zennoza.player

data class TvBusNativeDnsDiagnostic(
    val result: String,
    val resolver: String = "none",
    val elapsedMs: Long = 0,
)
