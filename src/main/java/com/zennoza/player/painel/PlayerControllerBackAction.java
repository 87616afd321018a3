/*
 * The outcome of a back press on the player controller: hide it if it is visible, otherwise show
 * it.
 */
package com.zennoza.player.painel;

public enum PlayerControllerBackAction {
    SHOW,
    HIDE
}
