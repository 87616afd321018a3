/*
 * Parses a TVBus callback payload as a JSON object and classifies it. It also builds a one-line
 * text summary of argument count, payload length, field count and each listed field's type, and
 * returns all three in a TvBusCallbackInspection.
 */
package com.zennoza.player

import org.json.JSONArray
import org.json.JSONObject

private val TVBUS_DIAGNOSTIC_FIELDS =
    listOf("errno", "auth", "tvcore", "mkcache", "hls", "url", "http", "port", "status", "message", "msg")

fun inspectTvBusCallback(args: Array<out Any?>?, payload: String): TvBusCallbackInspection {
    val parsed = runCatching { JSONObject(payload) }
    val json = parsed.getOrNull()
    // A malformed or empty payload falls back to an empty object, so the root is never null.
    val root = json ?: JSONObject()
    val payloadKind = when {
        // ABSENT needs an empty payload and a null or missing first argument; otherwise an empty
        // payload is EMPTY.
        payload.isEmpty() && args?.firstOrNull() == null -> TvBusPayloadKind.ABSENT
        payload.isEmpty() -> TvBusPayloadKind.EMPTY
        json != null -> TvBusPayloadKind.OBJECT
        else -> TvBusPayloadKind.MALFORMED
    }
    val fieldTypes = TVBUS_DIAGNOSTIC_FIELDS.joinToString(",") { field ->
        "$field:" + if (root.has(field)) tvBusDiagnosticType(root.opt(field)) else "missing"
    }
    val first = args?.firstOrNull()
    val diagnostic = "TVBus structure v1 expected=string args=${args?.size ?: 0} " +
        "first=${tvBusDiagnosticType(first)} chars=${payload.length} " +
        "json=${if (json == null) "invalid" else "object"} fields=${root.length()} types=$fieldTypes"
    return TvBusCallbackInspection(root, diagnostic, payloadKind)
}

private fun tvBusDiagnosticType(value: Any?): String = when (value) {
    // JSONObject.NULL, JSON's null marker, is reported the same as Kotlin null.
    null, JSONObject.NULL -> "null"
    is String -> "string"
    is Number -> "number"
    is Boolean -> "boolean"
    is JSONObject -> "object"
    is JSONArray -> "array"
    else -> "other"
}
