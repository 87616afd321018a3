/*
 * Each row carries an identity with the "row:" prefix, the same prefix presentationRow in
 * HomePresentationStateKt looks for in view tags.
 */
package com.zennoza.player.painel;

public enum HomePosterRow {
    LIBRARY("row:library"),
    RECENT("row:recent"),
    FEATURED("row:featured");

    private final String identity;

    HomePosterRow(String identity) {
        this.identity = identity;
    }

    public final String getIdentity() {
        return this.identity;
    }
}
