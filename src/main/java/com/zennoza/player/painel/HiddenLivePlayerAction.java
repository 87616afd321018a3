/*
 * Names the three actions a hidden live player can trigger.
 */
package com.zennoza.player.painel;

public enum HiddenLivePlayerAction {
    PREVIOUS_CHANNEL,
    NEXT_CHANNEL,
    OPEN_QUICK_MENU
}
