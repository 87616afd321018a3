/*
 * Resolves hostnames with the system resolver; only for the authorized host does it fall back,
 * first to a short-lived cached answer and then to public DNS-over-HTTPS endpoints, when the
 * system lookup fails or returns nothing. The fallback has an 8-second budget and checks thread
 * interruption and the cancelled callback between steps, so a cancelled lookup ends in
 * InterruptedIOException.
 */
package com.zennoza.player

import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.Dns
import com.zennoza.player.ScopedDnsKt.scopedDnsHostname

internal class ScopedDns(
    private val authorizedHost: String?, private val system: Dns,
    private val doh: ScopedDohQuery,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val cancelled: () -> Boolean = { false },
) : Dns {
    private val cache = OfficialDnsCache()
    // The authorized host must already be in the form scopedDnsHostname returns, or construction
    // fails.
    init { require(authorizedHost == null || scopedDnsHostname(authorizedHost) == authorizedHost) }
    override fun lookup(hostname: String): List<InetAddress> {
        checkpoint()
        // Other hosts get the system answer or failure unchanged, with no fallback.
        if (hostname != authorizedHost) return system.lookup(hostname)
        return try { system.lookup(hostname).also { checkpoint(); if (it.isEmpty()) throw UnknownHostException("No system DNS answer") } }
        catch (e: UnknownHostException) {
            // System DNS failed: fall back to the cached answer, then to public DoH endpoints
            checkpoint(); cache.get(clock())?.let { return it.addresses }
            // All endpoints and record types share this budget, and each query gets at most 2
            // seconds or whatever time remains.
            val deadline = clock() + 8_000
            for (endpoint in PublicDohEndpoint.values()) {
                val pinned = mutableListOf<Pair<DohAnswer, Long>>()
                // DNS record types A and AAAA.
                for (type in listOf(1, 28)) {
                    checkpoint(); val remaining = deadline - clock(); if (remaining <= 0) break
                    try {
                        val answer = doh.query(hostname, endpoint, type, minOf(remaining, 2_000L))
                        checkpoint(); if (clock() >= deadline) break
                        if (answer.addresses.isEmpty()) continue
                        // The TTL is clamped to 0–60 s, so a 300 s answer expires 60 000 ms from
                        // now.
                        pinned += answer to clock() + answer.ttlSeconds.coerceIn(0L, 60L) * 1000
                    } catch (failure: IOException) {
                        // TLS and HTTP failures end the whole lookup, while other I/O errors only
                        // skip this record type.
                        checkpoint(); if (failure is SSLException || failure is DohHttpFailure) throw failure
                    }
                }
                checkpoint(); if (clock() >= deadline) break
                if (pinned.isNotEmpty()) {
                    val answer = DohAnswer(
                        pinned.flatMap { it.first.addresses }.distinct().take(16),
                        ((pinned.minOf { it.second } - clock()) / 1000).coerceIn(0L, 60L),
                    )
                    cache.put(answer, clock())
                    return answer.addresses
                }
            }
            throw UnknownHostException("Authorized service DNS unavailable")
        }
    }
    private fun checkpoint() { if (Thread.currentThread().isInterrupted || cancelled()) throw InterruptedIOException("Request cancelled") }
}
