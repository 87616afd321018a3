/*
 * Decisions for the transient live guide: wait for now, show it, or suppress it.
 */
package com.zennoza.player.painel;

public enum TransientLiveGuideAction {
    WAIT,
    SHOW,
    SUPPRESS
}
