/*
 * Runnable that passes a captured exception and layout to MainActivity's error display: mode 0
 * calls showLoadError, and any other mode calls showReloadError.
 */
package com.zennoza.player;

import android.widget.LinearLayout;

public final class ActivityErrorRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final Exception error;
    public final int mode;

    public ActivityErrorRunnable(MainActivity activity, LinearLayout layout, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
        this.error = error;
    }

    public final void run() {
        int mode = this.mode;
        MainActivity activity = this.activity;
        Exception error = this.error;
        LinearLayout layout = this.layout;
        switch (mode) {
            case 0:
                MainActivity.showLoadError(activity, layout, error);
                return;
            // Any non-zero mode takes this branch, so only 0 selects the load error.
            default:
                MainActivity.showReloadError(activity, layout, error);
                return;
        }
    }
}
