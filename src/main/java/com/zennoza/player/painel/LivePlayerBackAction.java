/*
 * Names the three things the back key can do in the live player.
 */
package com.zennoza.player.painel;

public enum LivePlayerBackAction {
    OPEN_CHANNELS,
    RETURN_TO_CHANNELS,
    EXIT_PLAYBACK
}
