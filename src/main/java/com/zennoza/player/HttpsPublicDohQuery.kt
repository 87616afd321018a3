/*
 * Sends one secure DNS query for a record type to a public endpoint and returns the parsed answer.
 * The call is attached to a cancellation scope while it runs and always detached in finally. The
 * scope is checked before sending, after the response arrives, while the body is read and again
 * before any IO failure is rethrown. Diagnostics report the SECURE_DNS phase before the call
 * executes and RESOLVING only after parsing succeeds.
 */
package com.zennoza.player

import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class HttpsPublicDohQuery(
    private val scope: LoginDnsCancellation,
    private val client: OkHttpClient = publicDohClient(),
) : PublicDohQuery {
    @Throws(IOException::class)
    override fun query(
        endpoint: PublicDohEndpoint,
        recordType: Int,
        timeoutMillis: Long,
    ): DohAnswer {
        scope.check()
        val call = client.newCall(officialDohRequest(endpoint, recordType))
        // The timeout is clamped to 1 to 2000 ms, so 5000 becomes 2000 and 0 becomes 1.
        call.timeout().timeout(timeoutMillis.coerceIn(1L, 2_000L), TimeUnit.MILLISECONDS)
        scope.attach(call)
        try {
            OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.SECURE_DNS)
            return call.execute().use { response ->
                scope.check()
                if (response.code != 200) throw DohHttpFailure()
                val body = response.body
                val type = body?.contentType()
                // Only application/json or application/dns-json is accepted, and a missing type
                // also fails.
                if (type == null || type.type != "application" || type.subtype !in listOf("json", "dns-json")) {
                    throw IOException("Unexpected secure DNS response type")
                }
                if (body == null) throw IOException("Missing secure DNS response")
                // A declared length over 16 KiB is rejected before reading, and the read itself is
                // capped at the same size.
                if (body.contentLength() > 16 * 1024L) {
                    throw IOException("Secure DNS response too large")
                }
                val text = body.byteStream().use { source ->
                    readLoginResponse(source, 16 * 1024, scope::check)
                }
                parseOfficialDohAnswer(text, recordType).also {
                    OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.RESOLVING)
                }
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
