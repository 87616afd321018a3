/*
 * Pairs a read ticket with a delay in milliseconds, compared by value.
 */
package com.zennoza.player.painel

internal data class RenewalHeaderRetry(
    val ticket: RenewalHeaderReadTicket,
    val delayMs: Long,
)
