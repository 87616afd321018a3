/*
 * Outcomes that catalogNavigationRefreshDecision picks after a catalog refresh attempt.
 */
package com.zennoza.player.painel;

public enum CatalogNavigationRefreshAction {
    IGNORE, KEEP_CURRENT, RELOAD_CURRENT, SHOW_EMPTY;
}
