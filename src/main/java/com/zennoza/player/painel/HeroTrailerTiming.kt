/*
 * Tracks one playback from bind through prepare and first frame to finish, against a
 * caller-supplied clock; after finish, calls are ignored until the next bind.
 */
package com.zennoza.player.painel

internal class HeroTrailerTiming {
    private var boundAt = 0L
    private var preparedAt: Long? = null
    private var frameAt: Long? = null
    var finished = true
        private set

    fun bind(now: Long) {
        boundAt = now
        preparedAt = null
        frameAt = null
        finished = false
    }

    fun finish() {
        finished = true
        preparedAt = null
        frameAt = null
    }

    fun prepared(now: Long) {
        if (!finished) preparedAt = now
    }

    fun firstFrame(now: Long) {
        if (!finished && frameAt == null) frameAt = now
    }

    /**
     * The carousel is held indefinitely once prepared, otherwise for 3 s: bound at 1,000, it holds
     * at 3,999 but not at 4,000.
     */
    fun holdsCarousel(now: Long): Boolean = !finished &&
        (preparedAt != null || (now >= boundAt && now - boundAt < 3_000L))

    fun startDue(now: Long): Boolean = !finished && preparedAt == null && now - boundAt >= 2_000L

    val hasFirstFrame: Boolean get() = frameAt != null && !finished

    fun timedOut(now: Long): Boolean = timeoutReason(now) != null

    fun timeoutReason(now: Long, startTimeoutMs: Long = 5_000L): HeroTrailerReason? {
        if (finished) return null
        // Once a frame has shown, only the 15 s limit applies.
        frameAt?.let { if (now - it >= 15_000L) return HeroTrailerReason.DURATION_LIMIT; return null }
        val prepared = preparedAt ?: return null
        // The timeout is clamped to between 5 and 10 s, so a value of 20,000 becomes 10,000.
        val timeout = startTimeoutMs.coerceIn(5_000L, 10_000L)
        return if (now - prepared >= timeout) HeroTrailerReason.STARTUP_TIMEOUT else null
    }
}
