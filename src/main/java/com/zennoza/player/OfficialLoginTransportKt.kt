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
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl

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
    dns: Dns,
    scope: LoginDnsCancellation,
    trustManager: X509TrustManager? = null,
    attemptTrace: LoginAttemptTrace? = null,
): OkHttpClient {
    val builder = OkHttpClient.Builder().apply {
        dns(dns)
        connectTimeout(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        writeTimeout(25L, TimeUnit.SECONDS)
        readTimeout(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        callTimeout(LOGIN_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        followRedirects(false)
        followSslRedirects(false)
        retryOnConnectionFailure(false)
        authenticator(Authenticator.NONE)
        cache(null)
        cookieJar(CookieJar.NO_COOKIES)
    }
    builder.eventListener(
        object : EventListener() {
            // Cancelling the call cancels the shared scope, which the DNS wrapper and the body
            // writer also check.
            override fun canceled(call: Call) = scope.cancel()
            override fun connectFailed(
                call: Call,
                inetSocketAddress: InetSocketAddress,
                proxy: Proxy,
                protocol: Protocol?,
                ioe: IOException,
            ) {
                // Each failed address goes into the trace that post later consults when deciding
                // on the IPv4 retry.
                attemptTrace?.connectFailed(inetSocketAddress, proxy, ioe)
            }

            override fun dnsStart(call: Call, domainName: String) {
                OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.RESOLVING)
            }

            override fun secureConnectStart(call: Call) {
                attemptTrace?.secureConnectStarted()
                OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.LOGIN_TLS)
            }

            override fun requestHeadersStart(call: Call) {
                attemptTrace?.requestHeadersStarted()
                OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.REQUEST)
            }

            override fun responseHeadersStart(call: Call) {
                OfficialLoginTrustDiagnostics.phase(LoginTransportPhase.RESPONSE)
            }
        },
    )
    // With no trust manager the builder keeps its default TLS setup; otherwise a new TLS context
    // hands trust decisions to the given manager.
    trustManager?.let { trusted ->
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trusted), null)
        builder.sslSocketFactory(context.socketFactory, trusted)
    }
    val client = builder.build()
    return client
}

/**
 * All three timeout calls use the same 2,000 ms value, well below the login client's 12 s and 40 s
 * limits.
 */
internal fun publicDohClient(trustManager: X509TrustManager? = null): OkHttpClient = OkHttpClient.Builder().apply {
    dns(PublicResolverBootstrap.INSTANCE)
    connectTimeout(PUBLIC_DOH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    writeTimeout(PUBLIC_DOH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    callTimeout(PUBLIC_DOH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    followRedirects(false)
    followSslRedirects(false)
    retryOnConnectionFailure(true)
    authenticator(Authenticator.NONE)
    cache(null)
    cookieJar(CookieJar.NO_COOKIES)
    trustManager?.let { trusted ->
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trusted), null)
        sslSocketFactory(context.socketFactory, trusted)
    }
}.build()

internal fun officialDohRequest(endpoint: PublicDohEndpoint, recordType: Int): Request {
    // Only record types 1 and 28 are accepted, and any other value fails with
    // IllegalArgumentException.
    require(recordType == 1 || recordType == 28)
    val url = endpoint.address.toHttpUrl().newBuilder().apply {
        addQueryParameter("name", OFFICIAL_LOGIN_HOST)
        addQueryParameter("type", recordType.toString())
        // The queried name is the same for every endpoint, and cd=false leaves the resolver's
        // DNSSEC checking enabled.
        addQueryParameter("cd", "false")
        if (endpoint == PublicDohEndpoint.GOOGLE) addQueryParameter("edns_client_subnet", "0.0.0.0/0")
    }.build()
    return Request.Builder().apply {
        url(url)
        method("GET", null)
        header("Accept", "application/dns-json")
        header("Cache-Control", "no-store")
        header("User-Agent", "P2Play-DNS/1")
    }.build()
}

private const val LOGIN_TIMEOUT_SECONDS = 12L
private const val LOGIN_CALL_TIMEOUT_SECONDS = 40L
private const val PUBLIC_DOH_TIMEOUT_MILLIS = 2_000L
