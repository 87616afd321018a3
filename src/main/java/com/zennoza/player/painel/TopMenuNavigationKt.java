/*
 * Top menu helpers: a focus identity string for each category key, and the index that a left or
 * right key press moves to.
 */
package com.zennoza.player.painel;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class TopMenuNavigationKt {
    public static final String topMenuFocusIdentity(String categoryKey) {
        Intrinsics.checkNotNullParameter(categoryKey, "categoryKey");
        // Keys that differ only by whatever StringsKt.trim removes get the same identity.
        return "top-menu:" + StringsKt.trim(categoryKey).toString();
    }

    public static final Integer topMenuHorizontalTarget(int keyCode, int currentIndex, int entryCount) {
        // An empty menu or an out-of-range index gives null, and so does any key other than 21 or
        // 22.
        if (entryCount <= 0 || currentIndex < 0 || currentIndex >= entryCount) {
            return null;
        }
        // 21 = DPAD_LEFT, 22 = DPAD_RIGHT; movement is clamped to the ends.
        if (keyCode == 21) {
            return Integer.valueOf(Math.max(0, currentIndex - 1));
        }
        if (keyCode != 22) {
            return null;
        }
        // With 5 entries, index 4 and key 22 stay at 4. Index 0 with key 21 stays at 0.
        return Integer.valueOf(Math.min(entryCount - 1, currentIndex + 1));
    }
}
