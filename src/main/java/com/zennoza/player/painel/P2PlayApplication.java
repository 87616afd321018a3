/*
 * Hands the application context to P2Runtime when the process starts. Application.onCreate runs
 * before any activity, so later calls to runtime.getContext() find it set.
 */
package com.zennoza.player.painel;

import android.app.Application;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class P2PlayApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        P2Runtime p2Runtime = P2Runtime.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        p2Runtime.setContext(applicationContext);
    }
}
