/*
 * Provides helpers shared by the control client: normalizing a typed account name, fetching
 * navigation through the scoped transport, and reading a size-capped response body.
 */
package com.zennoza.player

import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.json.JSONObject

/**
 * Appends the fixed account domain only when the trimmed input has no @, so "user" gains the
 * suffix while "x@y" is kept.
 */
internal fun contentUsername(typed: String): String {
    val trimmed = typed.trim().toString()
    return if ('@' !in trimmed) trimmed + "@accounts.example" else trimmed
}

/**
 * Caps the navigation body at 20,000 bytes, well below get's 1,000,000-byte default.
 */
internal fun loadNavigationConfiguration(transport: ScopedHttpTransport): JSONObject {
    val response = transport.request(
        "${"https://updates.example".trimEnd('/')}/v1/player/navigation",
        ScopedDnsPolicy.gateway(),
        limits = ScopedHttpLimits(
            connectMs = 8_000,
            readMs = 12_000,
            responseBytes = 20_000
        )
    )
    if (response.status != 200) throw ApiException("Configuracao do aplicativo indisponivel.")
    return JSONObject(response.text)
}

// Reads the whole stream as UTF-8, failing once more than limit bytes arrive.
internal fun readBoundedJson(stream: InputStream, limit: Int = 1_000_000): String {
    require(limit in 1..16_777_216)
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = stream.read(buffer)
        if (read == -1) break
        // The check runs before writing, so exactly limit bytes pass. With limit 10, reads of 8
        // then 3 fail at 11.
        if (output.size() + read > limit) throw ApiException("Resposta muito grande do servico.")
        output.write(buffer, 0, read)
    }
    return output.toString("UTF-8")
}
