/*
 * Lists the reasons a live preview source can be refused.
 */
package com.zennoza.player.painel;

public enum LivePreviewSourceRejection {
    EMPTY,
    CONTROL_CHARACTER,
    TOO_LONG,
    INVALID_HTTPS,
    PROTOCOL_MISMATCH,
    UNSUPPORTED
}
