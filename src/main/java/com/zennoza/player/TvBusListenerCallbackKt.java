/*
 * Reports whether any listed ABI is exactly "x86" or "x86_64"; an empty array gives false.
 */
package com.zennoza.player;

import text.StringPrefixKt;

public final class TvBusListenerCallbackKt {
    public static final boolean tvBusNeedsStartInvocationAcknowledgement(String[] supportedAbis) {
        for (String abi : supportedAbis) {
            if (StringPrefixKt.equalsString(abi, "x86") || StringPrefixKt.equalsString(abi, "x86_64")) return true;
        }
        return false;
    }
}
