/*
 * Outcome of classifying a TVBUS init callback: waiting, ready or failed.
 */
package com.zennoza.player;

public enum TvBusInitState {
    WAITING,
    READY,
    FAILED
}
