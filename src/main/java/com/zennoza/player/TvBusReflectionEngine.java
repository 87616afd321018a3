/*
 * Runs TVBus playback for one address through a shared process runtime: start opens a lease from
 * TvBusProcessRuntime.INSTANCE and stores it, and release or fail later takes that lease and hands
 * it back in the matching way. Two atomic flags make each instance single-use: start runs at most
 * once and never after shutdown, and only the first of release or fail has any effect. The lease
 * slot is swapped atomically, so exactly one path gives back each opened lease, even when shutdown
 * races with start.
 */
package com.zennoza.player;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

final class TvBusReflectionEngine implements P2pPlaybackEngine {
    private final Context context;
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicReference<TvBusRuntimeLease> lease = new AtomicReference<>();

    public TvBusReflectionEngine(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public void start(String address, AppSession session, P2pPlaybackCallback callback) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(session, "session");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Rejects calls after release or fail, and any second call. The started flag is set before
        // opening, so two concurrent callers cannot both open a runtime.
        if (released.get() || !started.compareAndSet(false, true)) return;
        try {
            TvBusRuntimeLease nextLease = TvBusProcessRuntime.INSTANCE.open(context, address, session, callback);
            // The slot should still be empty here. If a lease is already stored, the new one is
            // given back at once and the conflict is thrown into the catch below.
            if (!lease.compareAndSet(null, nextLease)) {
                nextLease.release();
                throw new IllegalStateException("TVBus engine already started");
            }
            // Released while opening: give the lease back unless release() already took it
            if (released.get() && lease.compareAndSet(nextLease, null)) nextLease.release();
        } catch (Throwable t) {
            // Open failures, including the conflict above, reach the callback as an error message
            // with a fallback text, but only while the engine is live; after shutdown they are
            // dropped.
            if (!released.get()) callback.onError(P2pSdkBridgeKt.sdkMessage(t, "O SDK TVBus nao pode inicializar neste aparelho."));
        }
    }

    @Override
    public void fail() {
        // fail and release share the released flag, so whichever runs first wins and the other
        // becomes a no-op. fail gives the lease back through its fail path instead of release.
        if (!released.compareAndSet(false, true)) return;
        TvBusRuntimeLease currentLease = lease.getAndSet(null);
        if (currentLease != null) currentLease.fail();
    }

    @Override
    public void release() {
        if (!released.compareAndSet(false, true)) return;
        TvBusRuntimeLease currentLease = lease.getAndSet(null);
        if (currentLease != null) currentLease.release();
    }
}
