/*
 * Reports whether any listed ABI is exactly "x86" or "x86_64"; an empty array gives false.
 */
package com.zennoza.player;

import kotlin.text.StringsKt;

public final class TvBusListenerCallbackKt {
    public static final boolean tvBusNeedsStartInvocationAcknowledgement(String[] supportedAbis) {
        for (String abi : supportedAbis) {
            if (StringsKt.equals(abi, "x86", false) || StringsKt.equals(abi, "x86_64", false)) return true;
        }
        return false;
    }
}
