/*
 * Kinds of new content, episode or season, each with its lowercase wire value.
 */
package com.zennoza.player.painel;

public enum EpisodeNovelty {
    EPISODE("episode"),
    SEASON("season");
    
    private final String wireValue;

    private EpisodeNovelty(String str) {
        this.wireValue = str;
    }

    public final String getWireValue() {
        return this.wireValue;
    }
}
