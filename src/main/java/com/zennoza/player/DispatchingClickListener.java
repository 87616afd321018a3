/*
 * Click listener that routes each click to one of three static handlers chosen by kind: 0 goes to
 * MainActivity, 1 to the update dialog's action handler, and any other value to its alternate
 * action.
 */
package com.zennoza.player;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class DispatchingClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0 target;

    public DispatchingClickListener(Function0 callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    public final void onClick(View view) {
        int kind = this.kind;
        Function0 callback = this.target;
        switch (kind) {
            case 0:
                MainActivity.runCallbackOnClick(callback, view);
                return;
            case 1:
                UpdateDialogContent.onActionClick(callback, view);
                return;
            // Every kind other than 0 or 1 lands here, so unknown values still fire the alternate
            // action.
            default:
                UpdateDialogContent.onAlternateActionClick(callback, view);
                return;
        }
    }
}
