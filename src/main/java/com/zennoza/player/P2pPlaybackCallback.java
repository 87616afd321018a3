/*
 * Receives status text, a ready value, errors and SDK lifecycle events from a playback engine.
 * Default methods give the four SDK events empty bodies, so implementers need to handle only status,
 * ready and error.
 */
package com.zennoza.player;

import kotlin.jvm.internal.Intrinsics;

public interface P2pPlaybackCallback {
    void onStatus(String status);

    void onReady(String value);

    void onError(String message);

    default void onSdkAcknowledged() {
    }

    default void onSdkPrepared(boolean prepared) {
    }

    /**
     * The default body does nothing, but a null dnsResult still fails the parameter check.
     */
    default void onSdkStarted(String dnsResult) {
        Intrinsics.checkNotNullParameter(dnsResult, "dnsResult");
    }

    /**
     * Boxed Longs, so each value may be null when the SDK omits it.
     */
    default void onSdkInfo(Long endTime, Long duration, Long totalSize) {
    }
}
