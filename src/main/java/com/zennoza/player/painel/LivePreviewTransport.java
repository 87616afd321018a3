/*
 * Lists the transports a live preview can use.
 */
package com.zennoza.player.painel;

public enum LivePreviewTransport {
    DIRECT_HTTPS,
    TVCAR,
    TVBUS
}
