/*
 * Outcome of classifying a TVBUS prepared callback: waiting, ready or failed.
 */
package com.zennoza.player;

public enum TvBusPreparedState {
    WAITING,
    READY,
    FAILED
}
