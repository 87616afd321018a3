/*
 * Keeps one deadline timestamp: authorize sets it timeoutMs past the caller's clock,
 * acceptsVisibleCallback and remainingMs compare against it, and revoke resets it to zero so later
 * checks fail for any positive time. Every call must pass times from the same clock.
 */
package com.zennoza.player.painel

/**
 * Time-bound authorization for a controller visibility callback.
 * A callback is accepted only while the window opened by [authorize] lasts.
 */
class PlayerControllerRevealGate(private val timeoutMs: Long = 3_500L) {

    init {
        require(timeoutMs > 0)
    }

    private var authorizedUntilMs = 0L

    /** Opens the callback window and returns its duration. */
    fun authorize(nowMs: Long): Long {
        // The deadline is clamped to Long.MAX_VALUE so that a very large nowMs cannot overflow
        // into a negative deadline.
        authorizedUntilMs = if (nowMs < Long.MAX_VALUE - timeoutMs) {
            nowMs + timeoutMs
        } else {
            Long.MAX_VALUE
        }
        return timeoutMs
    }

    /** Returns whether a controller visibility callback is still authorized. */
    fun acceptsVisibleCallback(nowMs: Long): Boolean = authorizedUntilMs > nowMs

    /** Time left in the current window, never negative. */
    fun remainingMs(nowMs: Long): Long = (authorizedUntilMs - nowMs).coerceAtLeast(0L)

    fun revoke() {
        authorizedUntilMs = 0L
    }
}
