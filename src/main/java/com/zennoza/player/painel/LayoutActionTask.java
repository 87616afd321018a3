/*
 * Runnable that holds one layout row's inputs until it runs, then passes all six of them to one of
 * two static MainActivity row methods, chosen by mode.
 */
package com.zennoza.player.painel;

import android.view.View;
import android.widget.LinearLayout;

public final class LayoutActionTask implements Runnable {
    public final int mode;
    public final LinearLayout layout;
    public final MainActivity activity;
    public final String text;
    public final String label;
    public final View view;
    public final String tag;

    public LayoutActionTask(LinearLayout layout, MainActivity activity, String text, String label, View view, String tag, int mode) {
        this.mode = mode;
        this.layout = layout;
        this.activity = activity;
        this.text = text;
        this.label = label;
        this.view = view;
        this.tag = tag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.renderHomeRow(this.layout, this.activity, this.text, this.label, this.view, this.tag);
                break;
            // Any mode other than 0 takes this branch, so 1 or any other value gets
            // refreshLayoutRow; only 0 selects renderHomeRow.
            default:
                MainActivity.refreshLayoutRow(this.layout, this.activity, this.text, this.label, this.view, this.tag);
                break;
        }
    }
}
