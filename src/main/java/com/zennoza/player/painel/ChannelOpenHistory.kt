/*
 * Keeps one bounded diagnostic trail for a single channel-open attempt and publishes JSON records
 * through the injected emit callback. Player callbacks update counters and the stage, and selected
 * events call publish, which snapshots every counter into a numbered record. An attempt holds at
 * most twelve records. Once a terminal step (first frame, timeout, failure or release) is written,
 * nothing more is recorded. Public methods are synchronized, and the private helpers run only
 * under that lock or during construction.
 */
package com.zennoza.player.painel

import android.os.SystemClock
import org.json.JSONObject
import java.util.UUID

class ChannelOpenHistory(
    initialStage: ChannelOpenStage,
    private val isCurrent: () -> Boolean,
    private val clockMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val emit: (String, JSONObject) -> Unit = { level, details ->
        DiagnosticLog.record(level, "channel_open_history", details)
    },
    private val flush: () -> Unit = { DiagnosticLog.flush() },
) {
    // Sixteen lowercase hex characters taken from a random UUID, the form the validator requires.
    private val attemptId = UUID.randomUUID().toString().replace("-", "").take(16)
    private val startedAt = clockMs()
    private var sequence = 0
    private var closed = false
    private var stage = initialStage
    private var dns = ChannelOpenDnsResult.NOT_REQUESTED
    private var sdkStartRecorded = false
    private var sdkAckRecorded = false
    private var infoCount = 0
    private var preparedCount = 0
    private var zeroDestinationCount = 0
    private var bufferingCount = 0
    private var lastPreparedDestination: Boolean? = null
    private var bufferPercent: Long? = null
    private var downloadRate: Long? = null
    private var hlsLastConnectionSeconds: Long? = null
    private var lastElapsed = 0L
    private var samples = 0
    private var lastSampleMs: Long? = null
    private var mediaPreparedRecorded = false

    init {
        publish("created")
    }

    // A throwing isCurrent counts as stale, and once stale the trail stays closed even if
    // isCurrent later returns true.
    private fun active(): Boolean {
        if (closed) return false
        val current = runCatching(isCurrent).getOrDefault(false)
        if (!current) closed = true
        return current
    }

    // Elapsed time never goes backwards and is capped at MAX_ELAPSED_MS; if the clock reads
    // earlier than before, the previous value is reused.
    private fun elapsed(): Long {
        lastElapsed = (clockMs() - startedAt).coerceIn(lastElapsed, MAX_ELAPSED_MS)
        return lastElapsed
    }

    // Example: after eleven records a sample is dropped, but a timeout still gets sequence 12 and
    // then closes the trail.
    private fun publish(step: String, terminal: Boolean = false) {
        // The last record slot is kept for a terminal step.
        if (!active() || sequence >= MAX_RECORDS || (!terminal && sequence >= MAX_RECORDS - 1)) return
        val elapsed = elapsed()
        // firstFrameMs equals elapsedMs only on the first_frame step and is -1 otherwise; the
        // validator checks this pairing.
        val fields = JSONObject()
            .put("attemptId", attemptId)
            .put("sequence", ++sequence)
            .put("step", step)
            .put("stage", stage.wire)
            .put("elapsedMs", elapsed)
            .put("dnsResult", dns.wire)
            .put("preparedCount", preparedCount)
            .put("zeroDestinationCount", zeroDestinationCount)
            .put("bufferingCount", bufferingCount)
            .put("infoCount", infoCount)
            .put("firstFrameMs", elapsed.takeIf { step == "first_frame" } ?: -1L)
        bufferPercent?.let { fields.put("bufferPercent", it) }
        downloadRate?.let { fields.put("downloadRate", it) }
        hlsLastConnectionSeconds?.let { fields.put("hlsLastConnectionSeconds", it) }
        // Closing happens before emit, so a throwing emit or flush still ends the trail and the
        // exception is swallowed.
        if (terminal) closed = true
        runCatching {
            // timeout and failed are written at warning level, everything else at info.
            emit(if (step in setOf("timeout", "failed")) "warning" else "info", fields)
            if (terminal || step == "created") flush()
        }
    }

    @Synchronized
    fun sdkStarted(dnsResult: ChannelOpenDnsResult = ChannelOpenDnsResult.NOT_REQUESTED) {
        // Direct-media attempts skip the SDK steps; only the first start is recorded, and its DNS
        // result is carried in all later records.
        if (!active() || stage == ChannelOpenStage.DIRECT_MEDIA || sdkStartRecorded) return
        sdkStartRecorded = true
        dns = dnsResult
        publish("sdk_start")
    }

    @Synchronized
    fun sdkAcknowledged() {
        if (!active() || stage == ChannelOpenStage.DIRECT_MEDIA || sdkAckRecorded) return
        sdkAckRecorded = true
        publish("sdk_ack")
    }

    @Synchronized
    fun sdkInfo(bufferPercentage: Long?, downloadKb: Long?, hlsConnectionSeconds: Long?) {
        if (!active() || stage == ChannelOpenStage.DIRECT_MEDIA) return
        infoCount = (infoCount + 1).coerceAtMost(MAX_COUNT)
        // Values outside their range or of another type are ignored, so the last accepted value
        // stays.
        bufferPercentage.numeric(100L)?.let { bufferPercent = it }
        downloadKb.numeric(1_000_000_000L)?.let { downloadRate = it }
        hlsConnectionSeconds.numeric(86_400L)?.let { hlsLastConnectionSeconds = it }
        sample()
    }

    @Synchronized
    fun sdkPrepared(localDestination: Boolean) {
        if (!active() || stage == ChannelOpenStage.DIRECT_MEDIA) return
        preparedCount = (preparedCount + 1).coerceAtMost(MAX_COUNT)
        // Capping at preparedCount keeps zeroDestinationCount from ever exceeding it.
        if (!localDestination) zeroDestinationCount =
            (zeroDestinationCount + 1).coerceAtMost(preparedCount)
        if (localDestination) stage = ChannelOpenStage.LOCAL_MEDIA
        // A record is written only when the destination changes: true, true, false publishes on
        // the first and third calls, leaving preparedCount 3 and zeroDestinationCount 1.
        if (lastPreparedDestination == localDestination) return
        lastPreparedDestination = localDestination
        publish("sdk_prepared")
    }

    @Synchronized
    fun buffering() {
        if (!active()) return
        // Buffering counts in every stage, unlike the SDK callbacks.
        bufferingCount = (bufferingCount + 1).coerceAtMost(MAX_COUNT)
        sample()
    }

    @Synchronized
    fun mediaPrepared() {
        if (!active() || stage == ChannelOpenStage.SDK_DESTINATION || mediaPreparedRecorded) return
        mediaPreparedRecorded = true
        publish("media_prepared")
    }

    @Synchronized
    fun firstFrame() {
        if (!active() || stage == ChannelOpenStage.SDK_DESTINATION) return
        publish("first_frame", terminal = true)
    }

    @Synchronized
    fun timeout() {
        if (active()) publish("timeout", terminal = true)
    }

    @Synchronized
    fun failed() {
        if (active()) publish("failed", terminal = true)
    }

    @Synchronized
    fun released() {
        if (active()) publish("released", terminal = true)
    }

    private fun sample() {
        val elapsed = elapsed()
        // At most three samples, spaced at least 5000 ms apart: calls at 1000, 4000 and 6500 ms
        // publish at 1000 and 6500.
        if (samples >= 3 || lastSampleMs?.let { elapsed - it < 5_000 } == true) return
        samples++
        lastSampleMs = elapsed
        publish("sample")
    }

    companion object {
        const val MAX_RECORDS = 12
        const val MAX_ELAPSED_MS = 300_000L
        const val MAX_COUNT = 1_000
        /**
         * Accepts only Int or Long within 0..max; anything else yields null.
         */
        private fun Any?.numeric(max: Long): Long? = when (this) {
            is Int -> toLong()
            is Long -> this
            else -> null
        }?.takeIf { it in 0L..max }
    }
}
