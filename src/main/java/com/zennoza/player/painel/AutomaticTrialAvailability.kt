/*
 * Reply of the availability call; durationMinutes is null or within 1..1440.
 */
package com.zennoza.player.painel

data class AutomaticTrialAvailability(
    val available: Boolean,
    val channel: String,
    val durationMinutes: Int?,
)
