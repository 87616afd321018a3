/*
 * Helpers that restore focus in paged browse lists.
 */
package com.zennoza.player.painel;

import kotlin.ranges.RangesKt;

public final class BrowsePaginationKt {
    public static final boolean browseContinuationOwnsFocus(boolean focused, Integer position) {
        return focused && position != null;
    }

    /**
     * Returns null for a negative position or an empty list; otherwise returns the position
     * unchanged, without checking it against count.
     */
    public static final Integer browseContinuationPosition(int position, int count) {
        if (position < 0 || count <= 0) {
            return null;
        }
        return Integer.valueOf(position);
    }

    /**
     * Uses the saved continuation in place of position when there is one, then passes the value to
     * RangesKt.coerceIn with 0 and lastPosition, where a negative lastPosition is first raised to 0.
     */
    public static final int browseRestorePosition(int position, Integer continuation, int lastPosition) {
        return RangesKt.coerceIn(continuation != null ? continuation.intValue() : position, 0, lastPosition < 0 ? 0 : lastPosition);
    }
}
