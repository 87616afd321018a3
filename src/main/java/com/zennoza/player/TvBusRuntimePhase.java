/*
 * Lifecycle phases of the TVBus runtime: cold, starting, ready or broken.
 */
package com.zennoza.player;

public enum TvBusRuntimePhase {
    COLD,
    STARTING,
    READY,
    BROKEN
}
