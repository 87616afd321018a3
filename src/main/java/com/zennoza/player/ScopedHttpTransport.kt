/*
 * Performs one HTTP request to a service address with DNS resolution confined by a policy and size
 * limits, returning the status code and body text. The request method validates the method and
 * URI, creates a cancellation token shared by the resolver, the body writer and the response
 * reader, then builds a fresh client from the factory and wraps it with host-specific trust roots.
 * The finally block always wipes the payload and runs the client cleanup. The companion object
 * chooses how to construct a transport by SDK level and wires trust managers from the application
 * context.
 *
 * Builds the HTTP pieces used while a login's DNS work is in flight. These are a lazily created
 * DNS-over-HTTPS query bound to a cancellation scope, the JSON request it sends, a locked-down
 * OkHttp client whose cancelled calls cancel that scope, and an optional custom trust layer. The
 * SDK level picks platform or legacy TLS, and callers choose their transport through
 * selectScopedHttpTransportForSdk rather than testing the version themselves.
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
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.HttpUrl.Companion.toHttpUrl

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

/** Builds the HTTPS resolver only on first use; every query checks the scope first. */
internal fun lazyScopedDohQuery(
    scope: LoginDnsCancellation,
    resolverTrust: () -> X509TrustManager?,
): ScopedDohQuery {
    // Because of by lazy, resolverTrust and the client are only built on the first query that gets
    // past the scope check, and every later query reuses that delegate.
    val delegate by lazy { HttpsScopedDohQuery(scope, publicDohClient(resolverTrust())) }
    return ScopedDohQuery { host, endpoint, type, maxAgeMs ->
        scope.check()
        delegate.query(host, endpoint, type, maxAgeMs)
    }
}

/** JSON DoH request for an A (1) or AAAA (28) record of an already normalized hostname. */
internal fun scopedDohRequest(
    hostname: String,
    endpoint: PublicDohEndpoint,
    type: Int,
): okhttp3.Request {
    // Rejects any hostname that scopedDnsHostname would still change, and any record type other
    // than 1 or 28; require throws IllegalArgumentException.
    require(scopedDnsHostname(hostname) == hostname && type in listOf(1, 28))
    val url = endpoint.address.toHttpUrl().newBuilder()
        .addQueryParameter("name", hostname)
        .addQueryParameter("type", type.toString())
        .addQueryParameter("cd", "false")
        .apply { if (endpoint == PublicDohEndpoint.GOOGLE) addQueryParameter("edns_client_subnet", "0.0.0.0/0") }
        .build()
    return okhttp3.Request.Builder()
        .url(url)
        .get()
        .header("Accept", "application/dns-json")
        .header("Cache-Control", "no-store")
        .header("User-Agent", "P2Play-DNS/1")
        .build()
}

/** Client without retries, redirects or cookies; cancelling a call cancels the whole scope. */
internal fun scopedHttpClient(
    dns: Dns,
    scope: LoginDnsCancellation,
    limits: ScopedHttpLimits,
): OkHttpClient = OkHttpClient.Builder()
    .dns(dns)
    .connectTimeout(limits.connectMs.toLong(), TimeUnit.MILLISECONDS)
    .readTimeout(limits.readMs.toLong(), TimeUnit.MILLISECONDS)
    .writeTimeout(limits.connectMs.toLong(), TimeUnit.MILLISECONDS)
    .callTimeout(limits.callMs.toLong(), TimeUnit.MILLISECONDS)
    .retryOnConnectionFailure(false)
    .followRedirects(false)
    .followSslRedirects(false)
    .authenticator(okhttp3.Authenticator.NONE)
    .cookieJar(okhttp3.CookieJar.NO_COOKIES)
    .cache(null)
    .eventListener(object : okhttp3.EventListener() {
        // Cancelling any call on this client cancels the shared scope, so later queries that check
        // it see the cancellation.
        override fun canceled(call: okhttp3.Call) = scope.cancel()
    })
    .build()

/** Returns the client unchanged when no trust manager is given. */
internal fun scopedTrustedClient(
    client: OkHttpClient,
    manager: X509TrustManager?,
): OkHttpClient {
    // With no custom trust manager, the same client instance is returned and no SSL context is
    // created.
    if (manager == null) return client
    val context = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(manager), null)
    }
    // newBuilder keeps the original client's settings, so DNS, timeouts and the cancel listener
    // carry over and only the TLS socket factory changes.
    return client.newBuilder().sslSocketFactory(context.socketFactory, manager).build()
}

internal fun scopedHttpTransportModeForSdk(apiLevel: Int): ScopedHttpTransportMode {
    require(apiLevel >= Build.VERSION_CODES.M) { "P2Play requires Android 6 or newer" }
    // Example: API 23 to 25 gives LEGACY_TLS, and API 26 and up gives PLATFORM_TLS.
    return if (apiLevel <= Build.VERSION_CODES.N_MR1) {
        ScopedHttpTransportMode.LEGACY_TLS
    } else {
        ScopedHttpTransportMode.PLATFORM_TLS
    }
}

/**
 * Only the chosen factory is invoked, and an API level below 23 makes require throw before either
 * one runs.
 */
internal fun <T> selectScopedHttpTransportForSdk(
    apiLevel: Int,
    platform: () -> T,
    legacy: () -> T,
): T = when (scopedHttpTransportModeForSdk(apiLevel)) {
    ScopedHttpTransportMode.PLATFORM_TLS -> platform()
    ScopedHttpTransportMode.LEGACY_TLS -> legacy()
}
