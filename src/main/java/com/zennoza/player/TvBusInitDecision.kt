/*
 * Pairs an init state with its reason and renders both as one diagnostic string.
 */
package com.zennoza.player

data class TvBusInitDecision(
    val state: TvBusInitState,
    val reason: TvBusInitReason,
) {
    val diagnostic: String
        get() = "init=${state.name} reason=${reason.name}"
}
