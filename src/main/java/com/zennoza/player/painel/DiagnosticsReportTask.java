/*
 * Runnable that either updates a diagnostics progress TextView for one of two submission flows or
 * moves live-row navigation through a LinearLayoutManager. The view field holds whichever object
 * the chosen mode needs, and both int fields are passed on unchanged.
 */
package com.zennoza.player.painel;

import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class DiagnosticsReportTask implements Runnable {
    public final int mode;
    public final int startIndex;
    public final MainActivity activity;
    public final Object view;
    public final int endIndex;

    /**
     * Only modes 0 and 1 match what this constructor stores. A mode of 2 or more sends the
     * TextView to the default branch, whose LinearLayoutManager cast then throws
     * ClassCastException.
     */
    public DiagnosticsReportTask(MainActivity activity, TextView textView, int startIndex, int endIndex, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = textView;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * Fixes mode 2 and takes startIndex first, the position navigateLiveRowsAt expects it in.
     */
    public DiagnosticsReportTask(int startIndex, MainActivity activity, LinearLayoutManager linearLayoutManager, int endIndex) {
        this.mode = 2;
        this.startIndex = startIndex;
        this.activity = activity;
        this.view = linearLayoutManager;
        this.endIndex = endIndex;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DiagnosticsProgressReporter.Companion.showDiagnosticsProgress(this.activity, (TextView) this.view, this.startIndex, this.endIndex);
                break;
            case 1:
                PreLoginDiagnosticsProgressReporter.Companion.showDiagnosticsProgress(this.activity, (TextView) this.view, this.startIndex, this.endIndex);
                break;
            default:
                // The live rows' list scrolls to row startIndex, endIndex pixels from its top.
                ((LinearLayoutManager) this.view).scrollToPositionWithOffset(this.startIndex, this.endIndex);
                break;
        }
    }
}
