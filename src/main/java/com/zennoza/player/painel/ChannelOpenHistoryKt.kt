/*
 * Checks diagnostic JSON objects against a fixed shape, returning a copy on success and null on
 * any mismatch. Each validator demands an exact key set, accepts only Int or Long numbers within
 * fixed ranges, and enforces rules between fields. The copy is rebuilt from the text form, so the
 * result shares no structure with the input.
 */
@file:JvmName("ChannelOpenHistoryKt")

package com.zennoza.player.painel

import org.json.JSONObject

internal fun validatedChannelOpenHistory(source: JSONObject): JSONObject? {
    val allowed = setOf(
        "attemptId", "sequence", "step", "stage", "elapsedMs", "dnsResult", "preparedCount",
        "zeroDestinationCount", "bufferingCount", "infoCount", "firstFrameMs",
    )
    val optional = mapOf("bufferPercent" to 100L, "downloadRate" to 1_000_000_000L, "hlsLastConnectionSeconds" to 86_400L)
    val keys = source.keys().asSequence().toSet()
    // Every required key must be present, and only the three optional ones may be added.
    if (!keys.containsAll(allowed) || (keys - allowed - optional.keys).isNotEmpty()) return null
    val step = source.opt("step") as? String ?: return null
    val stage = source.opt("stage") as? String ?: return null
    val attemptId = source.opt("attemptId") as? String ?: return null
    if (!attemptId.matches(Regex("[a-f0-9]{16}")) || step !in setOf("created", "sdk_start", "sdk_ack", "sdk_prepared", "media_prepared", "sample", "first_frame", "timeout", "failed", "released") ||
        stage !in ChannelOpenStage.entries.map { it.wire } || source.opt("dnsResult") !in ChannelOpenDnsResult.entries.map { it.wire }
    ) return null
    // Non-integer values such as doubles or strings fail, as do numbers outside min..max.
    fun number(key: String, min: Long = 0, max: Long) = source.opt(key).let {
        when (it) { is Int -> it.toLong(); is Long -> it; else -> null }
    }?.takeIf { it in min..max }
    // The bounds match ChannelOpenHistory's record, elapsed and count limits.
    val sequence = number("sequence", 1, 12) ?: return null
    val elapsed = number("elapsedMs", max = 300_000) ?: return null
    val firstFrame = number("firstFrameMs", -1, 300_000) ?: return null
    val prepared = number("preparedCount", max = 1_000) ?: return null
    val zeroDestination = number("zeroDestinationCount", max = 1_000) ?: return null
    if (zeroDestination > prepared || number("bufferingCount", max = 1_000) == null || number("infoCount", max = 1_000) == null ||
        optional.any { (key, max) -> key in keys && number(key, max = max) == null }
    ) return null
    // Created must be sequence 1 and sdk_prepared needs a nonzero preparedCount. SDK steps cannot
    // be in direct_media, and media steps cannot be in sdk_destination. firstFrameMs equals
    // elapsedMs only on first_frame and is -1 on every other step.
    if (step == "created" && sequence != 1L || step == "sdk_prepared" && prepared == 0L ||
        step.startsWith("sdk_") && stage == "direct_media" || step in setOf("media_prepared", "first_frame") && stage == "sdk_destination" ||
        if (step == "first_frame") firstFrame != elapsed else firstFrame != -1L
    ) return null
    return JSONObject(source.toString())
}

internal fun validatedTvBusNativeDnsDiagnostic(source: JSONObject): JSONObject? {
    val keys = source.keys().asSequence().toSet()
    // Exactly these three keys; result excludes not_requested, and applied is valid only with the
    // cloudflare resolver, so applied with none is rejected.
    if (keys != setOf("result", "resolver", "elapsedMs")) return null
    val result = source.opt("result")
    val resolver = source.opt("resolver")
    if (result !in setOf("applied", "unavailable", "unsupported", "failed", "cancelled") ||
        resolver !in setOf("cloudflare", "none") || result == "applied" && resolver != "cloudflare"
    ) return null
    val elapsed = when (val candidate = source.opt("elapsedMs")) {
        is Int -> candidate.toLong()
        is Long -> candidate
        else -> return null
    }
    if (elapsed !in 0L..10_000L) return null
    return JSONObject(source.toString())
}
