/*
 * Names the three outcomes of selecting a live channel.
 */
package com.zennoza.player.painel;

public enum LiveChannelSelectionAction {
    OPEN_PLAYER,
    PREVIEW_FAVORITE,
    OPEN_RECORDINGS
}
