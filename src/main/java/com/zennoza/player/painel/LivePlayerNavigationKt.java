/*
 * Pure decision helpers for the live player, covering key mapping, guide timing and when the guide
 * or controller may be shown.
 */
package com.zennoza.player.painel;

import kotlin.text.StringsKt;

public final class LivePlayerNavigationKt {
    public static final long LIVE_ZAP_GUIDE_REQUEST_TTL_MS = 60000;
    public static final long LIVE_ZAP_GUIDE_RESOLVE_GRACE_MS = 5000;
    public static final long LIVE_ZAP_GUIDE_VISIBLE_MS = 3000;

    public static final boolean liveGuideVisible(boolean z, boolean z2) {
        return z || z2;
    }

    /**
     * Key code 19 opens the quick menu, 21 goes to the previous channel and 22 to the next one.
     * Any other code returns null.
     */
    public static final HiddenLivePlayerAction hiddenLivePlayerAction(int i) {
        if (i != 19) {
            if (i != 21) {
                if (i != 22) {
                    return null;
                }
                return HiddenLivePlayerAction.NEXT_CHANNEL;
            }
            return HiddenLivePlayerAction.PREVIOUS_CHANNEL;
        }
        return HiddenLivePlayerAction.OPEN_QUICK_MENU;
    }

    /**
     * Needs a non-blank id, both bounds and an end after the start, and then tests start ≤ now <
     * end. For example, with start 1000 and end 2000, now 1999 is current but 2000 is not.
     */
    public static final boolean liveGuideProgramIsCurrent(String programId, Long startMs, Long endMs, long j) {
        return (programId != null && !StringsKt.isBlank(programId)) && startMs != null && endMs != null && endMs.longValue() > startMs.longValue() && startMs.longValue() <= j && j < endMs.longValue();
    }

    /**
     * Always true when the first flag is false; otherwise either of the other two flags must be
     * true.
     */
    public static final boolean playerControllerVisibilityAuthorized(boolean z, boolean z2, boolean z3) {
        return !z || z2 || z3;
    }

    /**
     * Checks run in order: z2 gives WAIT, then a false z gives SUPPRESS, then a false z3 gives
     * WAIT. Only when z5 is false and z6 is true does z4 choose SHOW or WAIT; every other case
     * gives SUPPRESS.
     */
    public static final TransientLiveGuideAction transientLiveGuideAction(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6) {
        if (z2) {
            return TransientLiveGuideAction.WAIT;
        }
        if (!z) {
            return TransientLiveGuideAction.SUPPRESS;
        }
        if (!z3) {
            return TransientLiveGuideAction.WAIT;
        }
        if (!z5 && z6) {
            return z4 ? TransientLiveGuideAction.SHOW : TransientLiveGuideAction.WAIT;
        }
        return TransientLiveGuideAction.SUPPRESS;
    }
}
