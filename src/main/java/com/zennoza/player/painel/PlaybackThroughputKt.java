/*
 * Builds a speed label: the loading text while loading with no positive rate, one-decimal Mbps
 * from 1000000 bps up, and otherwise whole kbps, with negative rates shown as 0.
 */
package com.zennoza.player.painel;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackThroughputKt {
    public static final String playbackThroughputLabel(long bps, boolean loading) {
        String kilobits;
        if (loading && bps <= 0) {
            return "Carregando...";
        }
        if (bps >= 1000000) {
            String format = String.format(Locale.US, "%.1f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(((double) bps) / 1000000.0d)}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(locale, this, *args)");
            return format;
        }
        if (bps < 0) {
            kilobits = "0";
        } else {
            // Integer division truncates, so 999999 bps reads as 999 kbps.
            kilobits = String.valueOf(bps / 1000);
        }
        return kilobits + " kbps";
    }
}
