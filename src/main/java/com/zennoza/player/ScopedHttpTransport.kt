/*
 * Performs one HTTP request to a service address with DNS resolution confined by a policy and size
 * limits, returning the status code and body text. The request method validates the method and
 * URI, creates a cancellation token shared by the resolver, the body writer and the response
 * reader, then builds a fresh client from the factory and wraps it with host-specific trust roots.
 * The finally block always wipes the payload and runs the client cleanup. The companion object
 * chooses how to construct a transport by SDK level and wires trust managers from the application
 * context.
 */
package com.zennoza.player

import android.content.Context
import android.os.Build
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.X509TrustManager
import com.zennoza.player.ScopedDnsKt.scopedDnsHostname

internal class ScopedHttpTransport(
    private val systemDns: Dns = Dns.SYSTEM,
    private val queryFactory: (LoginDnsCancellation) -> ScopedDohQuery = { HttpsScopedDohQuery(it) },
    private val clientFactory: (
        Dns,
        LoginDnsCancellation,
        ScopedHttpLimits
    ) -> OkHttpClient = ::scopedHttpClient,
    private val trustManagerForHost: (String) -> X509TrustManager? = { null }
) {
    fun request(
        address: String,
        policy: ScopedDnsPolicy,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        jsonBody: JSONObject? = null,
        limits: ScopedHttpLimits = ScopedHttpLimits(),
        allowLocalHttp: Boolean = false
    ): ScopedHttpResponse {
        // Only these four verbs pass; any other method throws IllegalArgumentException before any
        // network work starts.
        require(method in listOf("GET", "POST", "PUT", "DELETE"))
        val uri = try {
            URI(address)
        } catch (_: Exception) {
            // A parse failure surfaces as IOException, while the checks below throw
            // IllegalArgumentException.
            throw IOException("Invalid service address")
        }
        val local = allowLocalHttp &&
            uri.scheme == "http" &&
            uri.host in listOf("localhost", "127.0.0.1", "10.0.2.2")
        // An HTTPS address also needs a host that scopedDnsHostname accepts; port -1 means no port
        // was given, and port 0 is rejected.
        require(
            (uri.scheme.equals("https", ignoreCase = true) && uri.host?.let(::scopedDnsHostname) != null || local) &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null &&
                uri.port in -1..65535 &&
                uri.port != 0
        ) {
            "O servidor precisa utilizar um endereco HTTPS valido."
        }
        // A single token per call lets one cancellation stop resolution, body upload and response
        // reading alike.
        val cancellation = LoginDnsCancellation()
        val hostname = policy.hostnameFor(address)
        val dns = ScopedDns(
            hostname,
            systemDns,
            queryFactory(cancellation),
            cancelled = cancellation::isCancelled
        )
        // Trust roots are looked up only when the policy yields a hostname; the default lookup
        // returns null.
        val client = scopedTrustedClient(
            clientFactory(dns, cancellation, limits), hostname?.let(trustManagerForHost)
        )
        // The body is serialized once to bytes so its size can be checked and the array zeroed in
        // finally.
        val body = jsonBody?.toString()?.toByteArray(Charsets.UTF_8)
        try {
            cancellation.check()
            // This check sits inside try so cleanup still runs when it fails.
            require(body == null || body.size <= limits.requestBytes)
            val requestBody = body?.let { payload ->
                object : RequestBody() {
                    // Together with isOneShot, this flag makes a second writeTo, such as a retry,
                    // throw instead of sending the payload twice.
                    private val written = AtomicBoolean(false)
                    override fun contentLength(): Long = payload.size.toLong()
                    override fun contentType() =
                        "application/json; charset=utf-8".toMediaType()
                    override fun isOneShot() = true
                    override fun writeTo(sink: BufferedSink) {
                        cancellation.check()
                        if (!written.compareAndSet(false, true)) {
                            throw IOException("Request cannot be replayed")
                        }
                        sink.write(payload)
                    }
                }
            }
            val request = Request.Builder()
                .url(address)
                .method(method, requestBody)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .header("User-Agent", "P2Play/0.4.63 (Android)")
                .apply {
                    // Caller headers are applied after the defaults with header(), so a custom
                    // Accept replaces application/json.
                    headers.forEach { (name, value) -> header(name, value) }
                }
                .build()
            return client.newCall(request).execute().use { response ->
                cancellation.check()
                // A declared length over the cap fails early; an unknown length (-1) passes here
                // and is bounded while reading.
                if (response.body?.contentLength()?.let { it > limits.responseBytes } == true) {
                    throw IOException("Response exceeds safe limit")
                }
                val text = response.body?.byteStream()?.use {
                    readLoginResponse(it, limits.responseBytes, cancellation::check)
                }
                cancellation.check()
                // A response without a body yields an empty string.
                ScopedHttpResponse(response.code, text.orEmpty())
            }
        } finally {
            // Wipe the serialized payload and release the per-request client.
            body?.fill(0)
            client.connectionPool.evictAll()
        }
    }

    companion object {
        /**
         * Only the application context is captured, so the transport does not keep an Activity
         * alive.
         */
        fun forContext(context: Context): ScopedHttpTransport =
            selectScopedHttpTransportForSdk(
                apiLevel = Build.VERSION.SDK_INT,
                platform = { ScopedHttpTransport() },
                legacy = {
                    val app = context.applicationContext
                    ScopedHttpTransport.withTrust(
                        hostTrust = { host -> OfficialLoginTrust.INSTANCE.scopedManager(app, host) },
                        resolverTrust = { OfficialLoginTrust.INSTANCE.scopedResolverManager(app) }
                    )
                }
            )

        /**
         * DoH queries are created lazily with the resolver trust, while hostTrust serves the
         * target host's connection.
         */
        internal fun withTrust(
            hostTrust: (String) -> X509TrustManager?,
            resolverTrust: () -> X509TrustManager?,
            systemDns: Dns = Dns.SYSTEM
        ): ScopedHttpTransport = ScopedHttpTransport(
            systemDns = systemDns,
            queryFactory = { cancellation ->
                lazyScopedDohQuery(cancellation, resolverTrust)
            },
            trustManagerForHost = hostTrust
        )
    }
}
