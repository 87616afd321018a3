/*
 * Sends one secure DNS query for a given hostname and record type to an endpoint and returns the
 * answer parsed against that hostname. The call is attached to a cancellation scope while it runs,
 * and the scope is checked before sending, after the response, while reading and before rethrowing
 * IO failures. The call is always detached in finally.
 */
package com.zennoza.player

import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class HttpsScopedDohQuery(
    private val scope: LoginDnsCancellation,
    private val client: OkHttpClient = publicDohClient(),
) : ScopedDohQuery {
    @Throws(IOException::class)
    override fun query(
        hostname: String,
        endpoint: PublicDohEndpoint,
        recordType: Int,
        timeoutMillis: Long,
    ): DohAnswer {
        scope.check()
        val call = client.newCall(scopedDohRequest(hostname, endpoint, recordType))
        // The timeout is clamped to 1 to 2000 ms, so 10 000 becomes 2000.
        call.timeout().timeout(timeoutMillis.coerceIn(1L, 2_000L), TimeUnit.MILLISECONDS)
        scope.attach(call)
        try {
            return call.execute().use { response ->
                scope.check()
                if (response.code != 200) throw DohHttpFailure()
                // A missing body fails here, before the media type is checked.
                val body = response.body ?: throw IOException("Missing secure DNS response")
                val type = body.contentType()
                if (type == null || type.type != "application" || type.subtype !in listOf("json", "dns-json")) {
                    throw IOException("Unexpected secure DNS response type")
                }
                // The declared length and the read are both limited to 16 KiB.
                if (body.contentLength() > 16 * 1024L) throw IOException("Secure DNS response too large")
                val text = body.byteStream().use { source -> readLoginResponse(source, 16 * 1024, scope::check) }
                parseScopedDohAnswer(text, recordType, hostname)
            }
        } catch (failure: IOException) {
            scope.check()
            throw failure
        } finally {
            scope.detach(call)
            client.connectionPool.evictAll()
        }
    }
}
