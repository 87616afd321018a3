/*
 * Rate-limits sampling inside a window opened by the first begin call; allow grants at most
 * MAX_SAMPLES slots, spaced at least INTERVAL_MS apart, all under the instance lock.
 */
package com.zennoza.player

class TvBusHistoryInfoGate {

    private var startedAtMs: Long? = null
    private var lastSampleAtMs: Long? = null
    private var samples = 0

    @Synchronized
    fun begin(nowMs: Long) {
        if (startedAtMs == null) startedAtMs = nowMs
    }

    @Synchronized
    fun allow(nowMs: Long): Boolean {
        val startedAt = startedAtMs ?: return false
        // Example: if begin ran at 1_000, a call at 46_000 is 45_000 later, so the window has
        // already closed.
        if (nowMs < startedAt || nowMs - startedAt >= WINDOW_MS) return false
        if (samples >= MAX_SAMPLES) return false
        val lastSample = lastSampleAtMs
        if (lastSample != null && nowMs - lastSample < INTERVAL_MS) return false
        lastSampleAtMs = nowMs
        samples += 1
        return true
    }

    companion object {
        const val WINDOW_MS = 45_000L
        const val INTERVAL_MS = 5_000L
        const val MAX_SAMPLES = 12
    }
}
