/*
 * Packs up to four arguments and an integer kind into a Runnable, so that run() later forwards
 * them, cast to concrete types, to a method of the TvCarReflectionEngine or AppUpdater passed
 * first, or to a static one of MainActivity. All fields are final and set once, so a task always
 * runs with the objects it was built with.
 */
package com.zennoza.player;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// Runs one of several deferred tasks, chosen by kind.
public final class PlayerTaskRunnable implements Runnable {
    /**
     * Kinds 0, 1 and 2 each select one target, and every other value falls through to
     * MainActivity.showContentError.
     */
    public final int kind;
    public final Object first;
    public final Object third;
    public final Object second;
    public final Object fourth;

    /**
     * Stores callback in third and appSession in second, an order that suits kind 2, whose third
     * must be a LinearLayout.
     */
    public PlayerTaskRunnable(Object obj, KeyEvent.Callback callback, AppSession appSession, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.third = callback;
        this.second = appSession;
        this.fourth = obj2;
    }

    public PlayerTaskRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        // Each branch casts the stored objects, so a task built with the wrong types fails with
        // ClassCastException only when it runs, not when it is created.
        switch (i) {
            case 0:
                ((TvCarReflectionEngine) first).runSdkSession((AppSession) second, (Class<?>) third, (P2pPlaybackCallback) fourth);
                return;
            case 1:
                ((AppUpdater) first).startDownload((PlayerUpdate) second, (ProgressBar) third, (TextView) fourth);
                return;
            case 2:
                MainActivity.showRenewalOptions((MainActivity) first, (LinearLayout) third, (AppSession) second, (RenewalDiscovery) fourth);
                return;
            default:
                MainActivity.showContentError((ContentItem) first, (MainActivity) third, (AppSession) second, (Exception) fourth);
                return;
        }
    }
}
