/*
 * Cancellation flag for a login that can also cancel the DNS call in flight. cancel sets the flag
 * and cancels any attached call. attach stores a call and cancels it at once if cancellation has
 * already happened. detach clears the slot only if it still holds that same call. check throws
 * InterruptedIOException when the attempt is cancelled or the thread is interrupted.
 */
package com.zennoza.player;

import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.Call;

public final class LoginDnsCancellation {
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicReference<Call> dnsCall = new AtomicReference<>(null);

    public final void attach(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");
        this.dnsCall.set(call);
        // Storing the call before reading the flag means a concurrent cancel either sees this call
        // or is seen here; the call may then be cancelled twice.
        if (isCancelled()) {
            ((Call) call).cancel();
        }
    }

    public final void cancel() {
        this.cancelled.set(true);
        Call call = this.dnsCall.get();
        if (call != null) {
            ((Call) call).cancel();
        }
    }

    public final void check() {
        if (isCancelled()) {
            // The throw only satisfies the compiler, because sneakyThrow always throws before
            // returning.
            throw sneakyThrow(new InterruptedIOException("Login cancelled"));
        }
    }

    public final void detach(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");
        AtomicReference<Call> atomicReference = this.dnsCall;
        do {
            // compareAndSet with the caller's own call leaves any newer call stored by a later
            // attach in place.
            if (atomicReference.compareAndSet(call, null)) {
                return;
            }
        } while (atomicReference.get() == call);
    }

    public final boolean isCancelled() {
        // Thread interruption also counts, and it is read without clearing the interrupt status.
        return this.cancelled.get() || Thread.currentThread().isInterrupted();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked InterruptedIOException escape check, which declares
        // no throws clause.
        throw (T) thrown;
    }
}
