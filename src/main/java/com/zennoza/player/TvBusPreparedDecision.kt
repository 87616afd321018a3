/*
 * Pairs a prepared state with its reason and an optional local URL.
 */
package com.zennoza.player

data class TvBusPreparedDecision(
    val state: TvBusPreparedState,
    val reason: TvBusPreparedReason,
    val localUrl: String = "",
) {
    val diagnostic: String get() = "prepared=${state.name} reason=${reason.name}"
}
