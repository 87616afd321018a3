/*
 * Shape of a TVBUS callback payload: absent, empty, a JSON object, or malformed.
 */
package com.zennoza.player;

public enum TvBusPayloadKind {
    ABSENT,
    EMPTY,
    OBJECT,
    MALFORMED
}
