/*
 * Stages of a login's transport, from resolving names to the response; ordinals follow the order
 * declared here.
 */
package com.zennoza.player;

public enum LoginTransportPhase {
    RESOLVING,
    SECURE_DNS,
    LOGIN_TLS,
    REQUEST,
    RESPONSE
}
