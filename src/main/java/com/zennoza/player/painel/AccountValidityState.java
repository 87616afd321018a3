/*
 * Lists the three validity states an account can be in: active, expired or unknown.
 */
package com.zennoza.player.painel;

public enum AccountValidityState {
    ACTIVE,
    EXPIRED,
    UNKNOWN
}
