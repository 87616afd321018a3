/*
 * Model helpers: one tests whether a provider source id is an Integer, Long or String of 1 to 16
 * ASCII digits. The other maps an address's scheme prefix to a PlaybackProtocol.
 */
package com.zennoza.player;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ModelsKt {
    public static final boolean stableProviderSourceId(Object value) {
        if (value instanceof Integer || (value instanceof Long) || (value instanceof String)) {
            String text = value.toString();
            // The pattern is compiled on every call; matches needs the whole text, so "-5" or a
            // 17-digit value fails, while Long 42 passes as "42".
            Pattern pattern = Pattern.compile("[0-9]{1,16}");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(pattern)");
            Intrinsics.checkNotNullParameter(text, "input");
            if (pattern.matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }

    public static final PlaybackProtocol playbackProtocol(String address) {
        Intrinsics.checkNotNullParameter(address, "address");
        if (StringsKt.startsWith(address, "https://", true) || StringsKt.startsWith(address, "http://", true)) {
            return PlaybackProtocol.DIRECT;
        }
        // Both tvcar and tvcars map to TVCAR, so the two schemes are not told apart here.
        if (StringsKt.startsWith(address, "tvcar://", true) || StringsKt.startsWith(address, "tvcars://", true)) {
            return PlaybackProtocol.TVCAR;
        }
        if (StringsKt.startsWith(address, "tvbus://", true)) {
            return PlaybackProtocol.TVBUS;
        }
        // Any other address, including an empty one, falls through to UNSUPPORTED.
        return PlaybackProtocol.UNSUPPORTED;
    }
}
