/*
 * Schedules work for AutomaticTrialAvailabilityLoader. It carries the loader and a timestamp, and
 * kind 0 runs a scheduled retry while any other kind reads availability and dispatches it. Both
 * paths receive the same timestamp captured at construction.
 */
package com.zennoza.player.painel;

public final class TrialAvailabilityRunnable implements Runnable {
    public final int kind;

    public final long timestamp;

    public final AutomaticTrialAvailabilityLoader loader;

    public TrialAvailabilityRunnable(AutomaticTrialAvailabilityLoader loader, long timestamp, int kind) {
        this.kind = kind;
        this.loader = loader;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                AutomaticTrialAvailabilityLoader.runScheduledRetry(loader, timestamp);
            }
            default -> {
                AutomaticTrialAvailabilityLoader.readAvailabilityAndDispatch(loader, timestamp);
            }
        }
    }
}
