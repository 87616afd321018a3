/*
 * Load states of a profile library reference, from authorized through unavailable.
 */
package com.zennoza.player.painel;

public enum ProfileLibraryReferenceState {
    AUTHORIZED,
    LOADING,
    RETRYABLE,
    UNAVAILABLE
}
