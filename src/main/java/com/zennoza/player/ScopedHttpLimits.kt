/*
 * Timeout and byte-size caps for scoped HTTP calls; the init block rejects any value outside its
 * range with IllegalArgumentException.
 */
package com.zennoza.player

internal data class ScopedHttpLimits(
    val connectMs: Int = 12_000,
    val readMs: Int = 25_000,
    val callMs: Int = 40_000,
    val responseBytes: Int = 1_000_000,
    val requestBytes: Int = 512_000,
) {
    init {
        require(connectMs in 1..60_000); require(readMs in 1..60_000); require(callMs in 1..60_000)
        require(responseBytes in 1..8_388_608); require(requestBytes in 1..512_000)
    }
}
