/*
 * Looks up the session's SDK auth host through Cloudflare DoH within a 1,500 ms budget and checks
 * the answer. If the answer holds, it sets a "doh_url" option on a player object whose
 * setOption(String, String) is found by reflection. selectTvBusNativeDns yields a
 * TvBusNativeDnsSelection, and applyTvBusNativeDns passes it to applyValidatedNativeDns, which
 * turns it into a status diagnostic. isCurrent is checked at each step, so a superseded attempt
 * stops and reports "cancelled".
 */
package com.zennoza.player

import java.lang.reflect.Method
import java.net.URI
import com.zennoza.player.ScopedDnsKt.scopedDnsHostname

internal const val TVBUS_NATIVE_DNS_BUDGET_MS = 1_500L

internal fun applyTvBusNativeDns(
    instance: Any,
    selection: TvBusNativeDnsSelection,
    isCurrent: () -> Boolean
): TvBusNativeDnsDiagnostic {
    val setOption: Method? = instance.javaClass.methods.firstOrNull { method ->
        method.name == "setOption" &&
            method.parameterTypes.contentEquals(arrayOf(String::class.java, String::class.java))
    }
    // A missing setOption(String, String) leaves the option setter null, reported as "unsupported".
    val applyOption: ((String, String) -> Unit)? = setOption?.let { setter ->
        { name, value -> setter.invoke(instance, name, value) }
    }
    return applyValidatedNativeDns(selection, isCurrent, applyOption)
}

internal fun applyValidatedNativeDns(
    selection: TvBusNativeDnsSelection,
    isCurrent: () -> Boolean,
    setOption: ((String, String) -> Unit)?
): TvBusNativeDnsDiagnostic {
    // Checks run in priority order, so a selection that is both cancelled and unvalidated reports
    // "cancelled", not "unavailable".
    if (selection.cancelled || !isCurrent()) {
        return TvBusNativeDnsDiagnostic("cancelled", elapsedMs = selection.elapsedMs)
    }
    if (!selection.validated) {
        return TvBusNativeDnsDiagnostic("unavailable", elapsedMs = selection.elapsedMs)
    }
    if (setOption == null) {
        return TvBusNativeDnsDiagnostic("unsupported", "cloudflare", selection.elapsedMs)
    }
    return try {
        // isCurrent is checked again right before the write, since the caller may have been
        // superseded after the first check.
        if (!isCurrent()) {
            return TvBusNativeDnsDiagnostic("cancelled", elapsedMs = selection.elapsedMs)
        }
        setOption("doh_url", PublicDohEndpoint.CLOUDFLARE.address)
        TvBusNativeDnsDiagnostic("applied", "cloudflare", selection.elapsedMs)
    } catch (_: Exception) {
        TvBusNativeDnsDiagnostic("failed", "cloudflare", selection.elapsedMs)
    }
}

internal fun selectTvBusNativeDns(
    session: AppSession,
    queryFactory: () -> ScopedDohQuery,
    isCurrent: () -> Boolean,
    clock: () -> Long = { System.nanoTime() / 1_000_000L }
): TvBusNativeDnsSelection {
    // An interrupted thread counts as no longer current, even if isCurrent still returns true.
    fun isStillCurrent(): Boolean = !Thread.currentThread().isInterrupted && isCurrent()

    // Clamped to 0..10,000 ms, so a clock that runs backwards reports 0.
    fun elapsedSince(startedMs: Long): Long = (clock() - startedMs).coerceIn(0L, 10_000L)

    val started = clock()
    // cancelled reflects currency only at the moment of giving up, so a budget overrun while still
    // current reports uncancelled and unvalidated.
    fun unavailable() = TvBusNativeDnsSelection(cancelled = !isStillCurrent(), elapsedMs = elapsedSince(started))
    if (!isStillCurrent()) return unavailable()
    val hostname = tvBusNativeDnsHostname(session) ?: return unavailable()
    return try {
        val query = queryFactory()
        if (!isStillCurrent()) return unavailable()
        // Example: if creating the query took 400 ms, the query gets the remaining 1,100 ms.
        val remainingMs = (TVBUS_NATIVE_DNS_BUDGET_MS - (clock() - started))
        if (remainingMs <= 0L) return unavailable()
        val result = query.query(
            hostname,
            PublicDohEndpoint.CLOUDFLARE,
            1,
            remainingMs
        )
        // A result that arrives at or past 1,500 ms is thrown away, even if the query succeeded.
        if (!isStillCurrent() || clock() - started >= TVBUS_NATIVE_DNS_BUDGET_MS) return unavailable()
        // All 1 to 16 addresses must pass publicDnsAddress, so a single rejected address
        // invalidates the whole answer.
        val validated = result.addresses.isNotEmpty() &&
            result.addresses.size <= 16 &&
            result.addresses.all { publicDnsAddress(it.hostAddress.orEmpty(), 1) != null }
        TvBusNativeDnsSelection(validated = validated, cancelled = false, elapsedMs = elapsedSince(started))
    } catch (_: Exception) {
        unavailable()
    }
}

internal fun tvBusNativeDnsHostname(session: AppSession): String? {
    // Demo sessions, or sessions missing a token, username or password, never get a lookup.
    if (session.demo || session.service.token.isNullOrBlank() || session.username.isNullOrBlank() || session.password.isNullOrBlank()) {
        return null
    }
    return try {
        val uri = URI(session.service.authUrlSdk)
        // Only https URIs without user info or a fragment are accepted, with port -1 (the default)
        // or 1..65,535.
        if (
            !uri.scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.rawFragment != null ||
            uri.port !in -1..65_535 ||
            uri.port == 0
        ) return null
        val host = uri.host ?: return null
        // Any URI parse error is caught below and yields null.
        scopedDnsHostname(host)
    } catch (_: Exception) {
        null
    }
}
