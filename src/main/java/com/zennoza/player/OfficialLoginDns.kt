/*
 * Resolves hostnames, passing every name but one straight to the wrapped Dns. For that one name it
 * tries the system answer, then the cache, then each public DNS-over-HTTPS endpoint in order.
 * Lookups query A and, unless IPv4-only, AAAA records within an 8-second total budget. The first
 * endpoint yielding addresses has its merged answer cached under the shortest clamped TTL.
 * Checkpoints around blocking steps abort with InterruptedIOException on thread interrupt or
 * cancellation.
 */
package com.zennoza.player

import okhttp3.Dns
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal class OfficialLoginDns(
    private val system: Dns,
    private val doh: PublicDohQuery,
    private val cache: OfficialDnsCache = OfficialDnsCache(),
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val cancelled: () -> Boolean = { false },
    private val addressPolicy: LoginAddressPolicy = LoginAddressPolicy.ALL,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        checkpoint()
        if (hostname != OFFICIAL_LOGIN_HOST) return system.lookup(hostname)
        try {
            val systemAnswer = system.lookup(hostname)
            checkpoint()
            val systemFiltered = selectAddresses(systemAnswer)
            if (systemFiltered.isNotEmpty()) return systemFiltered
            // A non-empty answer that the policy filters out falls through to the cache and DoH
            // without throwing.
            if (systemAnswer.isEmpty()) throw UnknownHostException("No system DNS answer for official login")
        } catch (e: UnknownHostException) {
            checkpoint()
        }

        val deadline = clock() + 8_000L
        if (clock() >= deadline) throw UnknownHostException("Official login DNS budget exhausted")
        cache.get(clock())?.let { cached ->
            selectAddresses(cached.addresses).takeIf { it.isNotEmpty() }?.let { return it }
        }
        for (endpoint in PublicDohEndpoint.values()) {
            // Each answer paired with the time (ms) at which it expires
            val answers = ArrayList<Pair<DohAnswer, Long>>()
            // DNS record types: 1 = A, 28 = AAAA
            val recordTypes = if (addressPolicy == LoginAddressPolicy.IPV4_ONLY) listOf(1) else listOf(1, 28)
            for (type in recordTypes) {
                checkpoint()
                val remaining = deadline - clock()
                if (remaining <= 0) break
                try {
                    val answer = doh.query(
                        endpoint,
                        type,
                        minOf(2_000L, remaining),
                    )
                    // An InterruptedIOException thrown here is an IOException, so it lands in the
                    // catch below, where the checkpoint rethrows it.
                    checkpoint()
                    if (clock() >= deadline) break
                    if (answer.addresses.isEmpty()) continue
                    // TTL is clamped to 0..60 s; a 300 s answer expires 60 000 ms from now.
                    answers.add(Pair(answer, clock() + answer.ttlSeconds.coerceIn(0L, 60L) * 1_000L))
                } catch (exc: IOException) {
                    checkpoint()
                    // TLS and HTTP failures abort every remaining endpoint; other I/O errors only
                    // skip this record type.
                    if (exc is SSLException || exc is DohHttpFailure) throw exc
                }
            }
            checkpoint()
            if (clock() >= deadline) break
            if (answers.isNotEmpty()) {
                val addresses = answers.flatMap { it.first.addresses }.distinct().take(16)
                val earliestExpiry = answers.minOf { it.second }
                // If the earliest expiry is 45 500 ms ahead, integer division caches the answer
                // for 45 s.
                val ttl = ((earliestExpiry - clock()) / 1_000L).coerceIn(0L, 60L)
                val result = DohAnswer(addresses, ttl)
                cache.put(result, clock())
                return selectAddresses(result.addresses)
            }
        }
        throw UnknownHostException("Official login DNS unavailable")
    }

    private fun checkpoint() {
        if (Thread.currentThread().isInterrupted || cancelled())
            throw InterruptedIOException("Login cancelled")
    }

    // Under any policy but ALL, only 4-byte IPv4 addresses survive.
    private fun selectAddresses(addresses: List<InetAddress>): List<InetAddress> =
        addresses.distinct().filter { address ->
            addressPolicy == LoginAddressPolicy.ALL || address.address.size == 4
        }
}
