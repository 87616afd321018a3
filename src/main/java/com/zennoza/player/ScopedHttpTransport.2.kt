/*
 * Builds the HTTP pieces used while a login's DNS work is in flight. These are a lazily created
 * DNS-over-HTTPS query bound to a cancellation scope, the JSON request it sends, a locked-down
 * OkHttp client whose cancelled calls cancel that scope, and an optional custom trust layer. The
 * SDK level picks platform or legacy TLS, and callers choose their transport through
 * selectScopedHttpTransportForSdk rather than testing the version themselves.
 */
@file:JvmName("ScopedHttpTransportKt")

package com.zennoza.player

import android.os.Build

import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import com.zennoza.player.ScopedDnsKt.scopedDnsHostname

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
