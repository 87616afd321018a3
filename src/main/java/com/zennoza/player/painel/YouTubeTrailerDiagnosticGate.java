/*
 * Allows at most 32 player diagnostic samples per instance. The method is synchronized, so
 * concurrent callers never push the count past 32.
 */
package com.zennoza.player.painel;

public final class YouTubeTrailerDiagnosticGate {
    private int playerSamples;

    public final synchronized boolean takePlayerSample() {
        int samples = playerSamples;
        if (samples >= 32) {
            return false;
        }
        playerSamples = samples + 1;
        return true;
    }
}
