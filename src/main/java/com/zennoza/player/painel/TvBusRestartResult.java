/*
 * Outcomes of a TvBus restart request: started, already requested, throttled, or failed.
 */
package com.zennoza.player.painel;

public enum TvBusRestartResult {
    STARTED,
    ALREADY_REQUESTED,
    THROTTLED,
    FAILED
}
