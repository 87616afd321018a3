/*
 * Selects which request counter of ProfileLibraryReadPolicy a read ticket is checked against.
 */
package com.zennoza.player.painel;

public enum ProfileLibraryReadLane {
    SNAPSHOT,
    PAGE
}
