/*
 * Maps a PlaybackProtocol to an engine and forwards TVBUS prewarm and account reset to the shared
 * TvBusProcessRuntime. Engines always receive the application context.
 */
package com.zennoza.player;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class P2pPlaybackEngineFactory {
    public static final P2pPlaybackEngineFactory INSTANCE = new P2pPlaybackEngineFactory();

    private P2pPlaybackEngineFactory() {
    }

    /**
     * Returns null for DIRECT, UNSUPPORTED and any other value, so callers must handle a missing
     * engine.
     */
    public final P2pPlaybackEngine create(PlaybackProtocol protocol, Context context) {
        Intrinsics.checkNotNullParameter(protocol, "protocol");
        Intrinsics.checkNotNullParameter(context, "context");
        switch (protocol) {
            case DIRECT:
                return null;
            case TVCAR: {
                Context appContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appContext, "context.applicationContext");
                return new TvCarReflectionEngine(appContext);
            }
            case TVBUS: {
                Context appContext2 = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appContext2, "context.applicationContext");
                return new TvBusReflectionEngine(appContext2);
            }
            case UNSUPPORTED:
                return null;
            default:
                return null;
        }
    }

    /**
     * Returns false without touching the runtime when the session is not prewarm-eligible;
     * otherwise it returns the runtime's own result.
     */
    public final boolean prewarmTvBus(Context context, AppSession session) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(session, "session");
        if (!P2pSdkBridgeKt.tvBusPrewarmEligible(session, false)) {
            return false;
        }
        TvBusProcessRuntime runtime = TvBusProcessRuntime.INSTANCE;
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "context.applicationContext");
        return runtime.prewarm(appContext, session);
    }

    /**
     * Result comes straight from TvBusProcessRuntime.detachAccount.
     */
    public final boolean resetTvBusAccount() {
        return TvBusProcessRuntime.INSTANCE.detachAccount();
    }
}
