/*
 * Chooses the schedule warmup step from screen state. Any blocker forces STOP. Otherwise it waits
 * while state is dirty or input was recent.
 */
package com.zennoza.player.painel;

public final class SportsScheduleWarmupPolicyKt {
    public static final long SPORTS_SCHEDULE_WARMUP_QUIET_MS = 1800;

    public static final SportsScheduleWarmupAction sportsScheduleWarmupAction(boolean active, boolean mapBusy, boolean working, boolean dirty, long elapsedSinceInputMs, boolean playing) {
        if (!active || mapBusy || working || playing) {
            return SportsScheduleWarmupAction.STOP;
        }
        // Input 1799 ms ago gives WAIT and 1800 ms gives START, provided dirty is false.
        return (dirty || elapsedSinceInputMs < SPORTS_SCHEDULE_WARMUP_QUIET_MS) ? SportsScheduleWarmupAction.WAIT : SportsScheduleWarmupAction.START;
    }
}
