/*
 * Two timing constants in milliseconds: ten minutes and one hour.
 */
package com.zennoza.player.painel;

public final class RenewalReadCoordinatorKt {
    public static final long RENEWAL_DISPLAY_READ_TTL_MS = 600000L;
    public static final long RENEWAL_DISPLAY_MAX_AGE_MS = 3600000L;
}
