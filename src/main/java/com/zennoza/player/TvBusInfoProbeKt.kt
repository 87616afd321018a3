/*
 * Summarizes a call's argument array as JSON without copying its raw text. The summary holds the
 * argument count, the first value's type and length, and a shape verdict. When the single argument
 * parses as a JSON object, it also reports which INFO_METRICS fields are present and within their
 * integer bounds.
 */
@file:JvmName("TvBusInfoProbeKt")

package com.zennoza.player

import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

fun inspectTvBusInfo(os: Array<out Any?>?): JSONObject {
    val first = os?.firstOrNull()
    val stringInfo = first as? String
    val type = when {
        first == null || first == JSONObject.NULL -> "null"
        first is String -> "string"
        first is Number -> "number"
        first is Boolean -> "boolean"
        first is JSONObject -> "object"
        first is JSONArray -> "array"
        else -> "other"
    }
    // Parsing is tried only for exactly one non-blank string of at most 4_096 characters, and any
    // parse exception yields null.
    val parsed = if (os?.size == 1 &&
        stringInfo != null &&
        stringInfo.length <= 4_096 &&
        stringInfo.isNotBlank()
    ) runCatching { JSONObject(stringInfo) }.getOrNull() else null
    // The checks run in the same order as the parse guard, so shape is "object" exactly when
    // parsed is non-null.
    val shape = when {
        os?.size != 1 -> "argument_count"
        first == null || first == JSONObject.NULL -> "absent"
        stringInfo == null -> "unexpected_type"
        stringInfo.length > 4_096 -> "oversized"
        stringInfo.isBlank() -> "empty"
        parsed == null -> "invalid"
        else -> "object"
    }

    return JSONObject()
        .put("argCount", os?.size ?: 0)
        .put("firstType", type)
        .put("chars", stringInfo?.length ?: 0)
        .put("shape", shape)
        .apply {
            if (parsed != null) {
                put("fields", parsed.length())
                var missing = 0
                var invalid = 0
                // Absent keys count as missing. Present keys whose value is not a whole number
                // within 0..max count as invalid and are left out of the output.
                INFO_METRICS.forEach { (name, max) ->
                    if (!parsed.has(name)) {
                        missing += 1
                        return@forEach
                    }
                    val raw = parsed.opt(name)
                    // Digit strings of 1 to 10 characters are accepted, so "2000000000" parses but
                    // still fails the 1_000_000_000 bound for download_rate; doubles and signed
                    // strings are rejected.
                    val value = when (raw) {
                        is Byte, is Short, is Int, is Long -> (raw as Number).toLong()
                        is String -> if (Pattern.compile("[0-9]{1,10}").matcher(raw).matches()) raw.toLongOrNull() else null
                        else -> null
                    }
                    if (value != null && value in 0L..max) put(name, value) else invalid += 1
                }
                put("missingMetricCount", missing).put("invalidMetricCount", invalid)
            }
        }
}

// Upper bound accepted for each reported metric.
private val INFO_METRICS = mapOf(
    "buffer" to 100L,
    "download_rate" to 1_000_000_000L,
    "upload_rate" to 1_000_000_000L,
    "download_total" to 1_000_000L,
    "upload_total" to 1_000_000L,
    "hls_last_conn" to 86_400L,
)
