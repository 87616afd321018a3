/*
 * Wraps a token-authenticated request. On the retry path, refresh receives the initial token and
 * its result is passed to the second request call. Any exception from refresh or from that second
 * call reaches the caller uncaught.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class ProfileSyncEngineKt {
    public static final <T> T retryProfileUnauthorized(String initialToken, Function1<? super String, String> refresh, Function1<? super String, ? extends T> request) {
        Intrinsics.checkNotNullParameter(initialToken, "initialToken");
        Intrinsics.checkNotNullParameter(refresh, "refresh");
        Intrinsics.checkNotNullParameter(request, "request");
        try {
            return (T) request.invoke(initialToken);
        } catch (Exception e) {
            // a 401 gets one retry with a refreshed token; everything else is rethrown unchanged
            if (!(e instanceof ProfileRemoteException) || ((ProfileRemoteException) e).getStatus() != 401) {
                throw e;
            }
            return (T) request.invoke(refresh.invoke(initialToken));
        }
    }
}
