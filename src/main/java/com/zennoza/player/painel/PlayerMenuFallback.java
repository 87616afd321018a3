/*
 * Fallback choices for a player menu entry; this type holds only the constants.
 */
package com.zennoza.player.painel;

public enum PlayerMenuFallback {
    INITIALS,
    FAVORITE,
    GRID,
    KIDS,
    LOCK
}
