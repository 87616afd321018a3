/*
 * Provides the low-level pieces of login networking: a size-capped response reader, builders for
 * the login client and the public DoH client, and the GET request that queries a DoH endpoint.
 * officialLoginClient installs an event listener that reports each connection phase to
 * OfficialLoginTrustDiagnostics and to the attempt trace, and it ties call cancellation to the
 * shared LoginDnsCancellation. Both client builders install a TLS context over the trust manager
 * only when one is passed.
 */
@file:JvmName("OfficialLoginTransportKt")

package com.zennoza.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

// Reads the whole stream, failing as soon as more than maxBytes have arrived.
@Throws(IOException::class)
internal fun readLoginResponse(stream: InputStream, maxBytes: Int, checkpoint: () -> Unit = {}): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(2048)
    while (true) {
        // checkpoint runs before and after each blocking read, so a cancellation raised during a
        // read is seen at once.
        checkpoint()
        val count = stream.read(buffer)
        checkpoint()
        if (count < 0) break
        // The limit is tested before writing: with maxBytes of 1,000,000, a total of exactly
        // 1,000,000 bytes passes, while 1,000,001 throws.
        if (output.size() + count > maxBytes) throw IOException("Response exceeds safe limit")
        output.write(buffer, 0, count)
    }
    // Decoding happens only after the full read, so multi-byte characters split across 2048-byte
    // chunks still decode intact.
    return output.toString("UTF-8")
}

internal fun officialLoginClient(
    dns: n2.n_2,
    scope: LoginDnsCancellation,
    trustManager: X509TrustManager? = null,
    attemptTrace: LoginAttemptTrace? = null,
): n2.a0_2 {
    val builder = n2.z_2().apply {
        c(dns)
        b(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        e(25L, TimeUnit.SECONDS)
        z = o2.b_2.b(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        a(LOGIN_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        h = false
        i = false
        f = false
        g = n2.b_2.h
        d()
        j = n2.l_2.i
    }
    builder.e = x.z_2(
        object : n2.q_2() {
            // Cancelling the call cancels the shared scope, which the DNS wrapper and the body
            // writer also check.
            override fun canceled(call: n2.d_2) = scope.cancel()
            override fun connectFailed(
                call: n2.d_2,
                inetSocketAddress: InetSocketAddress,
                proxy: Proxy,
                protocol: n2.b0_2?,
                ioe: IOException,
            ) {
                // Each failed address goes into the trace that post later consults when deciding
                // on the IPv4 retry.
                attemptTrace?.connectFailed(inetSocketAddress, proxy, ioe)
            }

            override fun dnsStart(call: n2.d_2, domainName: String) {
                OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.RESOLVING)
            }

            override fun secureConnectStart(call: n2.d_2) {
                attemptTrace?.secureConnectStarted()
                OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.LOGIN_TLS)
            }

            override fun requestHeadersStart(call: n2.d_2) {
                attemptTrace?.requestHeadersStarted()
                OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.REQUEST)
            }

            override fun responseHeadersStart(call: n2.d_2) {
                OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.RESPONSE)
            }
        },
        14,
    )
    // With no trust manager the builder keeps its default TLS setup; otherwise a new TLS context
    // hands trust decisions to the given manager.
    trustManager?.let { trusted ->
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trusted), null)
        builder.f(context.socketFactory, trusted)
    }
    val client = n2.a0_2(builder)
    return client
}

/**
 * All three timeout calls use the same 2,000 ms value, well below the login client's 12 s and 40 s
 * limits.
 */
internal fun publicDohClient(trustManager: X509TrustManager? = null): n2.a0_2 = n2.a0_2(n2.z_2().apply {
    c(PublicResolverBootstrap)
    b(PUBLIC_DOH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    e(PUBLIC_DOH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    a(PUBLIC_DOH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    h = false
    i = false
    f = true
    g = n2.b_2.h
    d()
    j = n2.l_2.i
    trustManager?.let { trusted ->
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trusted), null)
        f(context.socketFactory, trusted)
    }
})

internal fun officialDohRequest(endpoint: PublicDohEndpoint, recordType: Int): n2.d0_2 {
    // Only record types 1 and 28 are accepted, and any other value fails with
    // IllegalArgumentException.
    require(recordType == 1 || recordType == 28)
    val url = n2.v_2.h(endpoint.address).f().apply {
        a("name", "login.service.example")
        a("type", recordType.toString())
        // The queried name is the same for every endpoint, and cd=false leaves the resolver's
        // DNSSEC checking enabled.
        a("cd", "false")
        if (endpoint == PublicDohEndpoint.GOOGLE) a("edns_client_subnet", "0.0.0.0/0")
    }.b()
    return n2.c0_2().apply {
        a = url
        c("GET", null)
        b("Accept", "application/dns-json")
        b("Cache-Control", "no-store")
        b("User-Agent", "P2Play-DNS/1")
    }.a()
}

private const val LOGIN_TIMEOUT_SECONDS = 12L
private const val LOGIN_CALL_TIMEOUT_SECONDS = 40L
private const val PUBLIC_DOH_TIMEOUT_MILLIS = 2_000L
