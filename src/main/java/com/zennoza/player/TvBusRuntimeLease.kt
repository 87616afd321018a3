/*
 * Ensures a runtime owner is closed exactly once: whichever of fail or release runs first passes
 * generation and owner id to its callback.
 */
package com.zennoza.player

import java.util.concurrent.atomic.AtomicBoolean

internal class TvBusRuntimeLease(
    private val generation: Long,
    private val ownerId: Long,
    private val releaseOwner: (Long, Long) -> Unit = TvBusProcessRuntime::release,
    private val failOwner: (Long, Long) -> Unit = TvBusProcessRuntime::fail
) {
    private val closed = AtomicBoolean(false)

    fun fail() {
        if (closed.compareAndSet(false, true)) failOwner(generation, ownerId)
    }

    fun release() {
        if (closed.compareAndSet(false, true)) releaseOwner(generation, ownerId)
    }
}
