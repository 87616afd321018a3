/*
 * Lists the focus actions available while watching live.
 */
package com.zennoza.player.painel;

public enum LiveWatchFocusAction {
    PASS,
    STAY,
    FAVORITE
}
