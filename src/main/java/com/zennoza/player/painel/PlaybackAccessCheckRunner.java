/*
 * Runs one check at a time on a single background thread, and each submit first cancels and
 * interrupts the check before it. The current future is shared under the object lock by submit,
 * cancel and close. Once close shuts the executor down, later submits are rejected by the
 * executor.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;


public final class PlaybackAccessCheckRunner implements AutoCloseable {
    /**
     * One worker and a one-slot queue are enough because submit always cancels the current task
     * and purges the queue before adding a new one.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1));
    private Future<?> current;

    public static void runCheck(Function0 check) {
        Intrinsics.checkNotNullParameter(check, "$check");
        check.invoke();
    }

    public final synchronized void cancel() {
        Future<?> future = current;
        current = null;
        if (future != null) {
            future.cancel(true);
        }
        executor.purge();
    }

    @Override // java.lang.AutoCloseable
    public synchronized void close() {
        cancel();
        executor.shutdownNow();
    }

    public final synchronized Future<?> submit(final Function0 check) {
        Intrinsics.checkNotNullParameter(check, "check");
        cancel();
        Future<?> submit = this.executor.submit(() -> runCheck(check));
        this.current = submit;
        Intrinsics.checkNotNullExpressionValue(submit, "executor.submit(Runnable\u2026 }).also { current = it }");
        return submit;
    }
}
