/*
 * Posts a login JSON body and returns the parsed JSON reply, making at most two attempts within
 * one shared 40-second deadline. post encodes the body once and hands the same bytes to
 * executeAttempt, which builds a fresh resolver and client for each attempt from the injected
 * factories and the shared cancellation token. A failed first attempt is retried with the
 * IPv4-only address policy only when that attempt's trace allows it, and each trace also decides
 * whether an IOException is reported as a network-unavailable error.
 */
package com.zennoza.player

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Dns
import okio.BufferedSink

/**
 * The defaults wire the HTTPS DoH query and the login client directly, and nanoTime lets the
 * deadline run on any supplied clock.
 */
internal class OfficialLoginHttpTransport(
    private val systemDns: Dns = Dns.SYSTEM,
    private val queryFactory: (LoginDnsCancellation) -> PublicDohQuery = ::HttpsPublicDohQuery,
    private val clientFactory: (
        Dns,
        LoginDnsCancellation,
        LoginAttemptTrace,
    ) -> OkHttpClient = { dns, scope, trace ->
        officialLoginClient(dns, scope, attemptTrace = trace)
    },
    private val nanoTime: () -> Long = System::nanoTime,
) {
    @Throws(ApiException::class, IOException::class)
    fun post(body: JSONObject): JSONObject {
        val cancellation = LoginDnsCancellation()
        val encodedBody = body.toString().toByteArray(Charsets.UTF_8)
        try {
            // The deadline is fixed once, before the first attempt, so the IPv4 retry only gets
            // the time the first attempt left: if attempt one fails after 30 s, the retry has
            // about 10 s.
            val deadlineNs = nanoTime() + TimeUnit.SECONDS.toNanos(LOGIN_OPERATION_TIMEOUT_SECONDS)
            val firstTrace = LoginAttemptTrace()
            try {
                return executeAttempt(encodedBody, cancellation, firstTrace, LoginAddressPolicy.ALL, deadlineNs)
            } catch (firstError: IOException) {
                // When the first trace does not allow an IPv4 retry, the login ends here: errors
                // the trace marks as network failures become LoginNetworkException, and all others
                // are rethrown unchanged.
                if (!firstTrace.permitsIpv4Fallback(firstError)) {
                    if (firstTrace.permitsNetworkMessage(firstError)) {
                        throw LoginNetworkException("Login network unavailable", firstError)
                    }
                    throw firstError
                }
                // One more attempt, restricted to IPv4 addresses, within the same deadline.
                cancellation.check()
                val ipv4Trace = LoginAttemptTrace()
                try {
                    return executeAttempt(
                        encodedBody,
                        cancellation,
                        ipv4Trace,
                        LoginAddressPolicy.IPV4_ONLY,
                        deadlineNs,
                    )
                } catch (ipv4Error: Exception) {
                    // The first failure is attached as suppressed so both causes stay visible, and
                    // the identity check avoids adding an exception to itself.
                    if (ipv4Error !== firstError) ipv4Error.addSuppressed(firstError)
                    if (ipv4Error is IOException && ipv4Trace.permitsNetworkMessage(ipv4Error)) {
                        throw LoginIpv4FallbackException(ipv4Error)
                    }
                    throw ipv4Error
                }
            }
        } finally {
            // Wipe the encoded request body once the login is over.
            Arrays.fill(encodedBody, 0)
        }
    }

    // Runs one request by checking cancellation and the time left, building a DNS wrapper with an
    // empty OfficialDnsCache and the given policy, then sending the body. Non-2xx codes, a
    // missing, blank or oversized body, and unparseable JSON all become ApiException.
    @Throws(ApiException::class, IOException::class)
    private fun executeAttempt(
        encodedBody: ByteArray,
        cancellation: LoginDnsCancellation,
        attemptTrace: LoginAttemptTrace,
        policy: LoginAddressPolicy,
        deadlineNs: Long,
    ): JSONObject {
        cancellation.check()
        val remainingNs = deadlineNs - nanoTime()
        // A zero or negative remainder means the first attempt used up the deadline, so the retry
        // fails fast with a timeout instead of starting.
        if (remainingNs <= 0L) throw SocketTimeoutException("Login deadline reached")
        val dns = OfficialLoginDns(
            systemDns,
            queryFactory(cancellation),
            OfficialDnsCache(),
            cancelled = cancellation::isCancelled,
            addressPolicy = policy,
        )
        val client = clientFactory(dns, cancellation, attemptTrace)
        return try {
            // bodyClaimed lets the body be written once per attempt, and a second writeTo throws
            // rather than sending the login body again.
            val bodyClaimed = AtomicBoolean(false)
            val payload = object : RequestBody() {
                override fun contentType() = "application/json; charset=utf-8".toMediaType()
                override fun contentLength() = encodedBody.size.toLong()
                override fun isOneShot() = true
                override fun writeTo(sink: BufferedSink) {
                    cancellation.check()
                    // The trace notes the body start before the claim check, so a refused second
                    // write is recorded too.
                    attemptTrace.requestBodyStarted()
                    if (!bodyClaimed.compareAndSet(false, true)) throw IOException("Login cannot be replayed")
                    sink.write(encodedBody)
                }
            }
            val request = Request.Builder().apply {
                url(LOGIN_URL)
                method("POST", payload)
                header("Accept", "application/json")
                header("Cache-Control", "no-store")
                header("User-Agent", "P2Play/0.4.63 (Android)")
            }.build()
            val responseCall = client.newCall(request)
            // Limit this attempt to the time left before the deadline.
            responseCall.timeout().timeout(remainingNs, TimeUnit.NANOSECONDS)
            responseCall.execute().use { response ->
                cancellation.check()
                val code = response.code
                if (code !in 200..299) throw ApiException("O servico recusou a conexao (HTTP $code).", code)
                val responseBody = response.body ?: throw ApiException("A API retornou uma resposta vazia")
                // The declared content length is compared with the cap before reading, and readLoginResponse then
                // applies the same cap to the bytes actually read, checking cancellation around
                // each read.
                if (responseBody.contentLength() > MAX_RESPONSE_BYTES) throw ApiException("Resposta do servico acima do limite seguro.")
                val rawBody = responseBody.byteStream().use { readLoginResponse(it, MAX_RESPONSE_BYTES) { cancellation.check() } }
                if (rawBody.isBlank()) throw ApiException("A API retornou uma resposta vazia")
                try {
                    JSONObject(rawBody)
                } catch (_: Exception) {
                    throw ApiException("Resposta invalida do servico.")
                }
            }
        } finally {
            // Sits in finally, so it runs once per attempt whether the response succeeded or
            // threw.
            client.connectionPool.evictAll()
        }
    }

    private companion object {
        const val LOGIN_URL = OFFICIAL_LOGIN_URL
        /**
         * Equals LOGIN_CALL_TIMEOUT_SECONDS in the client setup, so the overall deadline and the
         * per-client call limit both stand at 40 s.
         */
        const val LOGIN_OPERATION_TIMEOUT_SECONDS = 40L
        const val MAX_RESPONSE_BYTES = 1_000_000
    }
}
