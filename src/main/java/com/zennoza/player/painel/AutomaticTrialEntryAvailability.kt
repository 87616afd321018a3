/*
 * Pairs an install id with its availability; the loader passes it on only when available is true.
 */
package com.zennoza.player.painel

data class AutomaticTrialEntryAvailability(
    val installId: String,
    val availability: AutomaticTrialAvailability,
)
