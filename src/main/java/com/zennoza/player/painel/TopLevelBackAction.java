/*
 * The two outcomes of a back press at the top level: go back to the dashboard, or run the
 * dashboard's own exit handling.
 */
package com.zennoza.player.painel;

public enum TopLevelBackAction {
    RETURN_TO_DASHBOARD,
    HANDLE_DASHBOARD_EXIT
}
