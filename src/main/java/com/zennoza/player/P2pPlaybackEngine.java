/*
 * Engine lifecycle: start with a source, session and callback, then release; the default fail only
 * releases.
 */
package com.zennoza.player;

public interface P2pPlaybackEngine {
    default void fail() {
        release();
    }

    void start(String source, AppSession appSession, P2pPlaybackCallback p2pPlaybackCallback);

    void release();
}
