/*
 * Tells TvBusDeferredConfigurationSlot which of its two pending slots a value fills.
 */
package com.zennoza.player;

public enum TvBusDeferredConfigurationKind {
    SETUP,
    WARMUP
}
