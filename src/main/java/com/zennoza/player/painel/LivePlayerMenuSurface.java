/*
 * Names the three menus the live player can show.
 */
package com.zennoza.player.painel;

public enum LivePlayerMenuSurface {
    CHANNELS,
    CATEGORIES,
    QUALITIES
}
