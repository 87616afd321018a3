/*
 * Runs a MainActivity setup step when a text-entry AlertDialog is shown, passing the dialog, its
 * EditText, the activity and the Function0 value stored from the constructor's callback argument.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import kotlin.jvm.functions.Function0;

public final class SearchDialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final AlertDialog dialog;
    public final EditText text;
    public final MainActivity activity;
    public final Function0 dialogState;

    @Override public final void onShow(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                // Mode 0 casts the field to MainActivity.SearchEditText, so a plain EditText
                // paired with mode 0 throws ClassCastException when the dialog shows; other modes
                // take any EditText.
                MainActivity.onSearchDialogShown(dialog, (MainActivity.SearchEditText) text, activity, dialogState, dialogInterface);
                break;
            default:
                MainActivity.onTextDialogShown(dialog, text, activity, dialogState, dialogInterface);
                break;
        }
    }

    public SearchDialogShowListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity, Function0 callback, int i) {
        this.mode = i;
        this.dialog = alertDialog;
        this.text = editText;
        this.activity = mainActivity;
        this.dialogState = callback;
    }
}
