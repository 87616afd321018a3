/*
 * Results of the schedule warmup policy: begin warming up, hold off for now, or stop.
 */
package com.zennoza.player.painel;

public enum SportsScheduleWarmupAction {
    START,
    WAIT,
    STOP
}
