/*
 * Holds at most one secure DNS answer with its expiry, replaced whole on each put and read without
 * locking through a volatile field.
 */
package com.zennoza.player

internal class OfficialDnsCache {
    data class Entry(
        val answer: DohAnswer,
        val expiresAt: Long,
    )

    @Volatile private var entry: Entry? = null

    fun get(now: Long): DohAnswer? = entry?.takeIf { now < it.expiresAt }?.answer

    fun put(answer: DohAnswer, now: Long) {
        // Answers with no TTL or no addresses are not stored. The TTL is capped at 60 s, so a TTL
        // of 300 stored at now 1000 expires at 61000.
        if (answer.ttlSeconds <= 0L || answer.addresses.isEmpty()) return
        entry = Entry(
            answer = answer.copy(addresses = answer.addresses.toList()),
            expiresAt = now + 1_000L * answer.ttlSeconds.coerceAtMost(60L),
        )
    }
}
