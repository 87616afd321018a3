/*
 * Profile cap, the same value as ProfileNavigation.MAX_PROFILES; keep the two equal.
 */
package com.zennoza.player.painel;

public final class ProfileLimitsKt {
    public static final int MAX_PROFILES = 6;
}
