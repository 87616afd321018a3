/*
 * Pairs a CommercialUiSelection with a Long sequence number, compared by value.
 */
package com.zennoza.player.painel

internal data class RenewalHeaderReadTicket(
    val selection: CommercialUiSelection,
    val sequence: Long,
)
