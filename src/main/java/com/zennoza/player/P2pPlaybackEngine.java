/*
 * Engine lifecycle: start with a source, session and callback, then release; the default fail only
 * releases.
 */
package com.zennoza.player;

public interface P2pPlaybackEngine {
    void fail();

    void start(String source, AppSession appSession, P2pPlaybackCallback p2pPlaybackCallback);

    void release();

    public static final class DefaultImpls {
        public static void fail(P2pPlaybackEngine $this) {
            $this.release();
        }
    }
}
