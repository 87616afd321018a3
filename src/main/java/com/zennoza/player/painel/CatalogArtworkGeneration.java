/*
 * Lets callers drop stale work. advance bumps the counter and runs clear under the lock, and
 * runIfCurrent runs its action only for the latest generation.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

/* Contador de geracao: uma acao so roda se a geracao informada ainda for a atual. */
public final class CatalogArtworkGeneration {
    private volatile long value;

    public final synchronized void advance(Function0 clear) {
        Intrinsics.checkNotNullParameter(clear, "clear");
        value += 1L;
        clear.invoke();
    }

    public final long getValue() {
        return value;
    }

    public final synchronized boolean runIfCurrent(long generation, Function0 action) {
        Intrinsics.checkNotNullParameter(action, "action");
        // Sharing the lock with advance keeps the counter from changing between this check and the
        // action.
        if (generation != value) {
            return false;
        }
        action.invoke();
        return true;
    }
}
