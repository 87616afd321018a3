/*
 * Click listener that routes each click to one of three static handlers chosen by kind: 0 goes to
 * MainActivity, 1 to the update dialog's action handler, and any other value to its alternate
 * action.
 */
package com.zennoza.player;

import android.view.View;

import f2.ActionCallback;

public final class DispatchingClickListener implements View.OnClickListener {
    public final int kind;
    public final ActionCallback target;

    public DispatchingClickListener(ActionCallback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    public final void onClick(View view) {
        int kind = this.kind;
        ActionCallback callback = this.target;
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
