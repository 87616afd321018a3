/*
 * Runs a MainActivity setup step when an AlertDialog is shown, handing over the dialog, a view,
 * the activity and a playback index.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final AlertDialog dialog;
    /**
     * Typed as View so one field covers both modes; mode 0 casts it to ImageButton and other modes
     * cast it to Button, so a view of the wrong kind makes onShow throw ClassCastException.
     */
    public final View view;
    public final MainActivity activity;
    public final int index;

    @Override public final void onShow(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                MainActivity.onImageButtonDialogShown(dialog, (ImageButton) view, activity, index, dialogInterface);
                break;
            default:
                MainActivity.onButtonDialogShown(dialog, (Button) view, activity, index, dialogInterface);
                break;
        }
    }

    /**
     * mode is the last argument, after playbackIndex; swapping these two ints still compiles but
     * selects a different handler.
     */
    public DialogShowListener(AlertDialog alertDialog, View highlightView, MainActivity mainActivity, int playbackIndex, int mode) {
        this.mode = mode;
        this.dialog = alertDialog;
        this.view = highlightView;
        this.activity = mainActivity;
        this.index = playbackIndex;
    }
}
