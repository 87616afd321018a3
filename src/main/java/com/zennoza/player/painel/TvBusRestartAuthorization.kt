/*
 * Authorizes a one-time termination start that a cancel can pre-empt. One atomic state moves from
 * pending to acknowledged or cancelled by compare-and-set, so only one caller claims each
 * transition.
 */
package com.zennoza.player.painel

import java.util.concurrent.atomic.AtomicInteger

internal class TvBusRestartAuthorization(
    private val onStartFailure: () -> Unit = {},
    private val startTermination: () -> Boolean
) {
    private val state = AtomicInteger(CONTROL_PENDING)

    // A concurrent caller sees acknowledged and returns true without starting twice. A thrown
    // exception counts as false.
    fun acknowledgeAndStart(): Boolean {
        while (true) {
            when (state.get()) {
                CONTROL_ACKNOWLEDGED -> return true
                CONTROL_CANCELLED -> return false
                CONTROL_PENDING -> {
                    if (!state.compareAndSet(CONTROL_PENDING, CONTROL_ACKNOWLEDGED)) continue
                    val started = runCatching(startTermination).getOrDefault(false)
                    // The pending control is restored if termination could not be scheduled.
                    if (!started && state.compareAndSet(CONTROL_ACKNOWLEDGED, CONTROL_PENDING)) onStartFailure()
                    return started
                }
            }
        }
    }

    // Fails once acknowledged, so a started termination cannot be cancelled.
    fun cancel(): Boolean =
        state.compareAndSet(CONTROL_PENDING, CONTROL_CANCELLED)

    private companion object {
        const val CONTROL_PENDING = 0
        const val CONTROL_ACKNOWLEDGED = 1
        const val CONTROL_CANCELLED = 2
    }
}
