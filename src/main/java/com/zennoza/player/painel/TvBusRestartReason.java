/*
 * Reasons given for a TvBus restart: an account boundary or a broken runtime.
 */
package com.zennoza.player.painel;

public enum TvBusRestartReason {
    ACCOUNT_BOUNDARY,
    RUNTIME_BROKEN
}
