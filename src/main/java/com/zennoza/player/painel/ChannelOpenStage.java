/*
 * Stages of opening a channel, each carrying the lowercase string used as its wire form.
 */
package com.zennoza.player.painel;

public enum ChannelOpenStage {
    SDK_DESTINATION("sdk_destination"),
    LOCAL_MEDIA("local_media"),
    DIRECT_MEDIA("direct_media");
    
    private final String wire;

    private ChannelOpenStage(String str) {
        this.wire = str;
    }

    public final String getWire() {
        return this.wire;
    }
}
