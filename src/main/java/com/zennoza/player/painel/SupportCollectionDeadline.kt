/*
 * Puts a time limit on a collection run, counted from construction with a monotonic clock that can
 * be injected; each check() call throws once the thread is interrupted or the limit has passed.
 */
package com.zennoza.player.painel

internal class SupportCollectionDeadline(
    durationMillis: Long = 120_000L,
    private val monotonicNanos: () -> Long = System::nanoTime
) {
    private val durationNanos: Long
    private val startedNanos: Long

    init {
        // Accepts 1 to 120000 ms; the maximum becomes 1.2e11 ns, well within Long range.
        require(durationMillis in 1..120_000)
        durationNanos = durationMillis * 1_000_000L
        startedNanos = monotonicNanos()
    }

    fun check() {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("Envio cancelado.")
        }
        // Comparing the elapsed difference, not raw clock values, keeps the test correct even if
        // nanoTime wraps.
        if (monotonicNanos() - startedNanos >= durationNanos) {
            throw SupportCatalogCollectionException("collection_timeout")
        }
    }
}
