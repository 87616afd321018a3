/*
 * Binds a guide request to an account, item, group and time, then tests later calls against it
 * within a one-minute window.
 */
package com.zennoza.player.painel

data class LiveZapGuideRequest(
    private val accountToken: String,
    val targetItemId: String,
    val targetGroupKey: String,
    val requestedAtMs: Long
) {
    /**
     * All four checks must pass, and the group check is the only difference from belongsTo.
     */
    fun matches(
        actualAccountToken: String,
        actualItemId: String,
        actualGroupKey: String,
        actualRequestedAtMs: Long
    ): Boolean = !isExpired(actualRequestedAtMs) &&
        accountToken == actualAccountToken &&
        targetItemId == actualItemId &&
        targetGroupKey == actualGroupKey

    /**
     * Matches account and item only, so any group key is accepted.
     */
    fun belongsTo(actualAccountToken: String, actualItemId: String, actualRequestedAtMs: Long): Boolean =
        !isExpired(actualRequestedAtMs) &&
            accountToken == actualAccountToken &&
            targetItemId == actualItemId

    // A request is stale if the given time precedes it or lies more than one minute after it.
    fun isExpired(actualRequestedAtMs: Long): Boolean =
        actualRequestedAtMs < requestedAtMs || actualRequestedAtMs - requestedAtMs > 60_000L
}
