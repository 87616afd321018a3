/*
 * Why a prepared decision was reached, covering payload shape through destination checks.
 */
package com.zennoza.player;

public enum TvBusPreparedReason {
    NO_PAYLOAD,
    EMPTY_PAYLOAD,
    NO_DESTINATION,
    LOCAL_DESTINATION,
    MALFORMED_PAYLOAD,
    NATIVE_ERROR,
    UNEXPECTED_STATUS,
    REJECTED_DESTINATION
}
