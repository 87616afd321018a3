/*
 * Receives status text, a ready value, errors and SDK lifecycle events from a playback engine.
 * DefaultImpls gives the four SDK events empty bodies, so implementers need to handle only status,
 * ready and error.
 */
package com.zennoza.player;

import v1.Checks;

public interface P2pPlaybackCallback {
    void onStatus(String status);

    void onReady(String value);

    void onError(String message);

    void onSdkAcknowledged();

    void onSdkPrepared(boolean prepared);

    void onSdkStarted(String dnsResult);

    /**
     * Boxed Longs, so each value may be null when the SDK omits it.
     */
    void onSdkInfo(Long endTime, Long duration, Long totalSize);

    public static final class DefaultImpls {
        public static void onSdkAcknowledged(P2pPlaybackCallback $this) {
        }

        public static void onSdkPrepared(P2pPlaybackCallback $this, boolean prepared) {
        }

        /**
         * The default body does nothing, but a null dnsResult still fails the parameter check.
         */
        public static void onSdkStarted(P2pPlaybackCallback $this, String dnsResult) {
            Checks.checkNotNullParameter(dnsResult, "dnsResult");
        }

        public static void onSdkInfo(P2pPlaybackCallback $this, Long Endtime, Long Duration, Long Totalsize) {
        }
    }
}
