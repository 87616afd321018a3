/*
 * Playback kinds used to choose an engine in P2pPlaybackEngineFactory.
 */
package com.zennoza.player;

public enum PlaybackProtocol {
    DIRECT,
    TVCAR,
    TVBUS,
    UNSUPPORTED
}
