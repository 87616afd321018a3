/*
 * Pairs a display snapshot with a sequence number for that refresh.
 */
package com.zennoza.player.painel

data class RenewalDisplayRefreshTicket(
    val snapshot: RenewalDisplaySnapshot,
    val sequence: Long
)
