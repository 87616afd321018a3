/*
 * Declares three confirm outcomes, PASS, CONSUME and ACTIVATE, with no behaviour attached.
 */
package com.zennoza.player.painel;

public enum RemoteConfirmAction {
    PASS,
    CONSUME,
    ACTIVATE;
    
}
