/*
 * Limits one round of catalog lookups by a deadline and a request count, both set at construction.
 * Callers ask nextTimeoutMs before each request and stop when it returns null.
 */
package com.zennoza.player.painel

class CatalogLookupBudget(
    private val milliseconds: Long = 6_000L,
    private val maximumRequests: Int = 3,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val maximumRequestMs: Long = 3_000L
) {
    private val deadline = clock() + milliseconds
    private var requests = 0

    fun active(): Boolean {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("Catalog loading interrupted")
        }
        return clock() < deadline
    }

    // reservedRequests holds back slots. Each grant uses one slot and returns half the remaining
    // time, capped, e.g. 1500 ms left gives 750.
    fun nextTimeoutMs(reservedRequests: Int = 0): Int? {
        if (!active() || requests >= maximumRequests - reservedRequests.coerceAtLeast(0)) return null
        requests++
        val remaining = deadline - clock()
        return (remaining / 2L).coerceIn(1L, maximumRequestMs).toInt()
    }
}
