/*
 * Callable that casts its single input according to mode and returns either a billing-session
 * validation result or fixture data.
 */
package com.zennoza.player.painel;

import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function0;

public final class ResultCallable implements Callable {
    public final int mode;
    public final Object input;

    public ResultCallable(Object input, int mode) {
        this.mode = mode;
        this.input = input;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                // This AppSession is the com.zennoza.player class, not the one in this package,
                // so input must be of that type.
                return P2Runtime.validateBillingSession((com.zennoza.player.AppSession) this.input);
            default:
                return SportsScheduleSnapshotCache.loadFixtures((Function0) this.input);
        }
    }
}
