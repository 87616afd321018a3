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
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONObject
import com.zennoza.player.ScopedDnsKt.scopedDnsHostname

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

internal const val OFFICIAL_LOGIN_HOST = "login.service.example"
internal const val OFFICIAL_LOGIN_URL = "https://$OFFICIAL_LOGIN_HOST/api/v3/auth"
internal const val DOH_MAX_BYTES = 16 * 1024
internal const val DOH_QUERY_MS = 2_000L
internal const val DOH_BUDGET_MS = 8_000L
internal const val DOH_CACHE_SECONDS = 60L

private data class Record(val owner: String, val type: Int, val ttl: Long, val data: String)

private fun dnsName(value: Any?): String? {
    val name = (value as? String)?.removeSuffix(".")?.lowercase(Locale.ROOT) ?: return null
    if (name.length !in 1..253) return null
    return name.split('.').takeIf { labels ->
        labels.all { label ->
            label.length in 1..63 &&
                label.first() != '-' &&
                label.last() != '-' &&
                label.all { char -> char in 'a'..'z' || char in '0'..'9' || char == '-' }
        }
    }?.joinToString(".")
}

private fun invalidDohResponse(): Nothing {
    throw IOException("Invalid secure DNS response")
}

private fun strictDnsNumber(value: Any?): Long? = when (value) {
    is Int -> value.toLong()
    is Long -> value
    else -> null
}

internal fun publicDnsAddress(value: String, type: Int): InetAddress? {
    val bytes = when (type) {
        1 -> {
            val parts = value.split('.')
            if (parts.size != 4 || parts.any { !Pattern.compile("").matcher(it).matches() }) return null
            val octets = parts.map { part -> part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null }
            val a = octets[0]
            val b = octets[1]
            val c = octets[2]
            // Reject private, loopback, link-local, multicast and documentation ranges
            if (a == 0 || a == 10 || a == 127 || a >= 224) return null
            if (a == 100 && b in 64..127) return null
            if (a == 169 && b == 254) return null
            if (a == 172 && b in 16..31) return null
            if (a == 192 && (b == 168 || (b == 0 && c in setOf(0, 2)) || (b == 88 && c == 99))) return null
            if (a == 198 && (b in 18..19 || (b == 51 && c == 100))) return null
            if (a == 203 && b == 0 && c == 113) return null
            octets.map(Int::toByte).toByteArray()
        }
        28 -> {
            if (':' !in value || value.length !in 2..45 || value.any { it !in "0123456789abcdefABCDEF:." }) return null
            val ipv6 = try {
                InetAddress.getByName(value).address
            } catch (_: Exception) {
                return null
            }
            if (ipv6.size != 16) return null
            val octets = ipv6.map { it.toInt() and 0xff }
            // Only global unicast, excluding special-purpose and documentation blocks
            if ((octets[0] and 0xe0) != 0x20 ||
                (octets[0] == 0x20 && octets[1] == 0x01 && octets[2] < 2) ||
                (octets[0] == 0x20 && octets[1] == 0x01 && octets[2] == 0x0d && octets[3] == 0xb8) ||
                (octets[0] == 0x20 && octets[1] == 0x02) ||
                (octets[0] == 0x3f && octets[1] == 0xff && (octets[2] and 0xf0) == 0)
            ) return null
            ipv6
        }
        else -> return null
    }
    return InetAddress.getByAddress(OFFICIAL_LOGIN_HOST, bytes)
}

internal fun parseScopedDohAnswer(text: String, type: Int, expectedHost: String): DohAnswer {
    if (scopedDnsHostname(expectedHost) != expectedHost) invalidDohResponse()
    if (type !in setOf(1, 28)) invalidDohResponse()
    if (text.toByteArray(Charsets.UTF_8).size > DOH_MAX_BYTES) invalidDohResponse()
    // Bound JSON nesting depth before handing the text to the parser
    var inString = false
    var escaped = false
    var depth = 0
    for (char in text) {
        if (inString) {
            if (escaped) escaped = false else if (char == '\\') escaped = true else if (char == '"') inString = false
            continue
        }
        when (char) {
            '"' -> inString = true
            '{', '[' -> if (++depth > 8) invalidDohResponse()
            '}', ']' -> if (--depth < 0) invalidDohResponse()
        }
    }
    if (inString || depth != 0) invalidDohResponse()
    val json = try {
        JSONObject(text)
    } catch (_: Exception) {
        invalidDohResponse()
    }
    if (strictDnsNumber(json.opt("Status")) != 0L) invalidDohResponse()
    if (json.opt("") != false) invalidDohResponse()
    if (json.has("") && json.opt("") != false) invalidDohResponse()
    val questions = json.optJSONArray("Question") ?: invalidDohResponse()
    val question = questions.optJSONObject(0) ?: invalidDohResponse()
    if (questions.length() != 1 || dnsName(question.opt("name")) != expectedHost ||
        strictDnsNumber(question.opt("type")) != type.toLong()
    ) invalidDohResponse()
    val answers = json.optJSONArray("Answer") ?: return DohAnswer(emptyList(), 0L)
    if (answers.length() > 32) invalidDohResponse()
    val records = (0 until answers.length()).map { index ->
        val answer = answers.optJSONObject(index) ?: invalidDohResponse()
        val recordType = strictDnsNumber(answer.opt("type"))
            ?.takeIf { it in 1..65_535 }
            ?.toInt() ?: invalidDohResponse()
        Record(
            owner = dnsName(answer.opt("name")) ?: invalidDohResponse(),
            type = recordType,
            ttl = strictDnsNumber(answer.opt("TTL"))?.takeIf { it in 0..0xffff_ffffL } ?: invalidDohResponse(),
            data = (answer.opt("data") as? String)?.takeIf { it.length <= 253 } ?: invalidDohResponse(),
        )
    }
    // Follow a CNAME chain of at most 8 hops, rejecting forks and loops
    var wanted = expectedHost
    var minTtl = DOH_CACHE_SECONDS
    val owners = linkedSetOf(expectedHost)
    repeat(8) {
        val cnames = records.filter { it.owner == wanted && it.type == 5 }
        if (cnames.isEmpty()) return@repeat
        val targets = cnames.map { dnsName(it.data) ?: invalidDohResponse() }.distinct()
        if (targets.size != 1 || targets.single() in owners) invalidDohResponse()
        minTtl = minOf(minTtl, cnames.minOf { it.ttl })
        wanted = targets.single()
        owners += wanted
    }
    if (records.any { it.owner == wanted && it.type == 5 }) invalidDohResponse()
    val selected = records.filter { it.owner in owners && it.type == type }
    if (selected.size > 16) invalidDohResponse()
    val addresses = selected.map { record ->
        val literal = publicDnsAddress(record.data, type) ?: invalidDohResponse()
        InetAddress.getByAddress(expectedHost, literal.address)
    }.distinct()
    val ttl = if (addresses.isEmpty()) 0L else minOf(minTtl, selected.minOf { it.ttl })
    return DohAnswer(addresses, ttl)
}

internal fun parseOfficialDohAnswer(text: String, type: Int): DohAnswer =
    parseScopedDohAnswer(text, type, OFFICIAL_LOGIN_HOST)
