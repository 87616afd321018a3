/*
 * Limits device checks to at most one per 1000 ms window by remembering when the last allowed
 * check happened.
 */
package com.zennoza.player.painel;

public final class HeroTrailerDeviceCheckSchedule {
    private Long lastCheckAt;

    public final boolean due(long nowMs) {
        Long last = this.lastCheckAt;
        // If the clock has gone backwards (nowMs before last), the check is due again and the
        // window restarts from nowMs.
        if (last != null && nowMs >= last.longValue() && nowMs - last.longValue() < 1000) {
            return false;
        }
        this.lastCheckAt = Long.valueOf(nowMs);
        return true;
    }

    /**
     * After reset, the next call to due always returns true.
     */
    public final void reset() {
        this.lastCheckAt = null;
    }
}
