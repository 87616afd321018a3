/*
 * Lists the app's top-level sections, each with a numeric block id spaced a thousand apart and a
 * display title.
 */
package com.zennoza.player;

public enum AppSection {
    /**
     * Titles are fixed string literals rather than looked-up resources, so they stay the same
     * whatever the device locale.
     */
    HOME(1_000, "Inicio"),
    LIVE(2_000, "Ao vivo"),
    MOVIES(3_000, "Filmes"),
    SERIES(4_000, "Series");

    private final int blockId;
    private final String title;

    AppSection(final int blockId, final String title) {
        this.blockId = blockId;
        this.title = title;
    }

    public final int getBlockId() {
        return blockId;
    }

    public final String getTitle() {
        return title;
    }
}
