/*
 * Remembers, for one account and epoch, that a playback failure was a confirmed account expiration
 * and reports it for 60 seconds. All three methods share the single evidence field under the
 * instance lock, and clear removes it only for a matching pair.
 */
package com.zennoza.player.painel

import com.zennoza.player.painel.PlaybackAccountAccessPolicyKt.isConfirmedAccountExpiration

internal class ConfirmedPlaybackExpiryPolicy(
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    data class Evidence(
        val account: String,
        val epoch: Long,
        val observedAt: Long
    )

    private var evidence: Evidence? = null

    @Synchronized
    fun isConfirmed(account: String, epoch: Long): Boolean {
        val current = evidence ?: return false
        if (current.account != account || current.epoch != epoch) return false
        val age = clockMs() - current.observedAt
        // Age comes from the injected monotonic clock: 59,999 ms passes but 60,000 does not, and a
        // negative age also fails.
        return age in 0L..(60_000L - 1L)
    }

    @Synchronized
    fun clear(account: String, epoch: Long) {
        val current = evidence ?: return
        if (current.account == account && current.epoch == epoch) evidence = null
    }

    @Synchronized
    fun record(throwable: Throwable?, account: String, epoch: Long) {
        if (isConfirmedAccountExpiration(throwable)) {
            evidence = Evidence(account, epoch, clockMs())
        }
    }
}
