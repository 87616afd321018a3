/*
 * Why an init decision was reached, covering payload shape through native status errors.
 */
package com.zennoza.player;

public enum TvBusInitReason {
    NO_PAYLOAD,
    EMPTY_PAYLOAD,
    INITIALIZED,
    MALFORMED_PAYLOAD,
    MISSING_AUTH,
    MISSING_TVCORE,
    INVALID_AUTH,
    INVALID_TVCORE,
    INVALID_MKCACHE,
    NATIVE_ERROR
}
