/*
 * Connects the app to an SDK reached through reflection. It parses the SDK's JSON replies, accepts
 * only loopback playback URLs from them, invokes SDK methods by name and argument count, and
 * writes diagnostic events. The logging helpers copy only numeric status codes, key names and
 * presence flags into DiagnosticLog. An event is marked as an error when errno, auth, tvcore or
 * mkcache is negative.
 */
package com.zennoza.player

import com.zennoza.player.painel.DiagnosticLog
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.Locale

/**
 * Malformed or non-object text yields an empty JSONObject instead of throwing, so callers fall
 * back to the opt defaults.
 */
internal fun jsonOrEmpty(value: String): JSONObject =
    runCatching { JSONObject(value) }.getOrDefault(JSONObject())

fun isTrustedLocalPlaybackUrl(address: String): Boolean {
    val uri = runCatching { URI(address) }.getOrNull() ?: return false
    if (!uri.isAbsolute || uri.isOpaque || uri.userInfo != null || uri.fragment != null) return false
    if (uri.scheme?.lowercase(Locale.ROOT) !in listOf("http", "https")) return false
    if (uri.host?.lowercase(Locale.ROOT) !in listOf("127.0.0.1", "localhost")) return false
    return uri.port == -1 || uri.port in 1..65_535
}

/**
 * Scans the fields in order and returns the first non-blank value that passes the loopback check.
 * A non-blank untrusted value is skipped without ending the search, and an empty string means no
 * field qualified.
 */
fun JSONObject.preparedLocalPlaybackUrl(vararg fields: String): String =
    fields
        .asSequence()
        .map { optString(it).trim() }
        .filter(String::isNotBlank)
        .firstOrNull(::isTrustedLocalPlaybackUrl)
        .orEmpty()

/**
 * Picks the first public method with that name and argument count, without checking parameter
 * types. If there is no match the call does nothing, and exceptions from the target arrive wrapped
 * in InvocationTargetException.
 */
fun callIfPresent(target: Any, name: String, vararg args: Any?) {
    target.javaClass.methods
        .firstOrNull { it.name == name && it.parameterTypes.size == args.size }
        ?.invoke(target, *args)
}

/**
 * Uses the same lookup as callIfPresent, but throws NoSuchMethodException when nothing matches and
 * returns the method's result.
 */
fun callInstance(target: Any, name: String, vararg args: Any?): Any? =
    (
        target.javaClass.methods.firstOrNull {
            it.name == name && it.parameterTypes.size == args.size
        } ?: throw NoSuchMethodException(name)
    ).invoke(target, *args)

/**
 * Invokes with a null receiver, so the matched method must be static.
 */
internal fun callStatic(type: Class<*>, name: String, vararg args: Any?): Any? =
    (
        type.methods.firstOrNull {
            it.name == name && it.parameterTypes.size == args.size
        } ?: throw NoSuchMethodException(name)
    ).invoke(null, *args)

/**
 * Missing or non-numeric fields count as 0 and so are never negative.
 */
fun hasNegativeNativeStatus(json: JSONObject, name: String): Boolean =
    json.optInt(name, 0) < 0

fun JSONObject.messageOr(fallback: String): String {
    // Status -120 in either auth or errno replaces the fallback with the licence-signature
    // message.
    return if (optInt("auth") == -120 || optInt("errno") == -120) {
        "SDK recusou a assinatura (-120). E necessario validar a licenca com o fornecedor."
    } else {
        fallback
    }
}

/**
 * The throwable's own message is never used; the fallback is always returned.
 */
fun sdkMessage(error: Throwable, fallback: String): String = fallback

/**
 * Prewarm requires foreground execution, a non-demo session, an SDK auth URL and both credentials.
 */
fun tvBusPrewarmEligible(session: AppSession, backgroundExecution: Boolean): Boolean =
    !backgroundExecution &&
        !session.demo &&
        session.service.authUrlSdk.isNotBlank() &&
        session.username.isNotBlank() &&
        session.password.isNotBlank()

/**
 * Persiste apenas os códigos numéricos de status do processo de TVBUS;
 * mensagens, caminhos, URLs, credenciais e payloads do SDK nunca são coletados.
 */
internal fun recordTvCarStoppedEvent(details: JSONObject, hasFailureDetail: Boolean) {
    val safeDetails = safeTvCarStoppedDetails(details)
    // The level is decided from the raw details through optInt, which also converts numeric
    // strings. So a value such as "-3" makes the event an error even though
    // safeTvCarStoppedDetails drops that value.
    val hasNativeFailure = listOf("errno", "auth", "tvcore", "mkcache").any { details.optInt(it, 0) < 0 }
    DiagnosticLog.record(
        if (hasFailureDetail || hasNativeFailure) "error" else "info",
        "tvcar_stopped",
        safeDetails,
    )
}

fun safeTvCarStoppedDetails(raw: JSONObject): JSONObject =
    org.json.JSONObject().apply {
        listOf("errno", "auth", "tvcore", "mkcache").forEach { name ->
            val value = raw.opt(name)
            // Only integral boxed types are copied. A string such as "-120", a double such as 1.5
            // or a Long like 5000000000 outside the Int range is left out, and missing keys add
            // nothing.
            if (value is Byte || value is Short || value is Int || value is Long) {
                val number = (value as Number).toLong()
                if (number in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                    put(name, number.toInt())
                }
            }
        }
    }

/**
 * Registra o evento com a mensagem informada, os códigos numéricos de status
 * e apenas a presença dos campos de URL, nunca seus valores.
 */
fun recordSdkEvent(
    event: String,
    raw: JSONObject,
    terminal: Boolean = false,
    detail: String? = null,
) {
    val fields = org.json.JSONObject().apply {
        // The message is stored as given, so callers decide what text reaches the log.
        detail?.let { put("message", it) }
        listOf("errno", "auth", "tvcore", "mkcache").forEach { key ->
            if (raw.opt(key) is Number) put(key, raw.optInt(key))
        }
        put("hasHls", raw.optString("hls").isNotBlank())
        put("hasUrl", raw.optString("url").isNotBlank())
        put("hasHttp", raw.optString("http").isNotBlank())
        // Lists only the names of known keys present in raw, so the log shows the reply's shape
        // without its values.
        put("keys", JSONArray(listOf("errno", "auth", "tvcore", "mkcache", "hls", "url", "http", "port", "status", "message", "msg").filter(raw::has)))
    }
    // terminal forces the error level even when every status code is zero or absent.
    val level = if (terminal || listOf("errno", "auth", "tvcore", "mkcache").any { raw.optInt(it, 0) < 0 }) "error" else "info"
    DiagnosticLog.record(level, event, fields)
}

/** Sondas do TVBUS não são registradas. */
fun recordTvBusProbe(event: String, details: JSONObject) {
}
