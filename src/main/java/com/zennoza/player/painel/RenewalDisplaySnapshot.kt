/*
 * Captures a discovery result and UI selection, stamped with creation time in milliseconds.
 */
package com.zennoza.player.painel

data class RenewalDisplaySnapshot(
    val discovery: RenewalDiscovery,
    val selection: CommercialUiSelection,
    val createdAtMs: Long
)
