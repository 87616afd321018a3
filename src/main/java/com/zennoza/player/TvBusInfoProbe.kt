/*
 * Counts every observation until finish is called. For at most MAX_SAMPLES of them, spaced
 * SAMPLE_INTERVAL_MS apart, observe returns the inspectTvBusInfo summary tagged with the running
 * totals. finish returns the final totals once and then makes observe return null.
 */
package com.zennoza.player

import org.json.JSONObject
import kotlin.math.min

class TvBusInfoProbe {

    private var count = 0
    private var samples = 0
    private var lastSampleAt: Long? = null
    private var finished = false

    @Synchronized
    fun observe(os: Array<out Any?>?, nowMs: Long): JSONObject? {
        if (finished) return null
        // Clamped below Int.MAX_VALUE, so the counter stops rising instead of wrapping negative.
        count = min(count + 1, Int.MAX_VALUE - 1)
        val last = lastSampleAt
        if (samples >= MAX_SAMPLES || (last != null && nowMs - last < SAMPLE_INTERVAL_MS)) return null

        lastSampleAt = nowMs
        samples += 1
        return inspectTvBusInfo(os)
            .put("infoCount", count)
            .put("samples", samples)
    }

    @Synchronized
    fun finish(): JSONObject? {
        if (finished) return null
        finished = true
        return JSONObject()
            .put("infoCount", count)
            .put("samples", samples)
    }

    companion object {
        const val SAMPLE_INTERVAL_MS = 5_000L
        const val MAX_SAMPLES = 12
    }
}
