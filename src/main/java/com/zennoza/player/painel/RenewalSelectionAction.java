/*
 * Lists five renewal selection outcomes; the enum itself has no behaviour.
 */
package com.zennoza.player.painel;

public enum RenewalSelectionAction {
    CREATE,
    RESUME,
    WAIT,
    REPLACE,
    READ_ONLY;
    
}
