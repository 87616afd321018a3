/*
 * Handles a click in the trial country list. The AutomaticTrialDialog, its item list and the shown
 * AlertDialog are captured, and each click passes them, with the adapter view, row view, position
 * and id, to AutomaticTrialDialog.onCountryPicked.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public final class TrialItemClickListener implements AdapterView.OnItemClickListener {
    public final AutomaticTrialDialog dialog;

    public final List items;

    public final AlertDialog alertDialog;

    public TrialItemClickListener(AutomaticTrialDialog dialog, 
            ArrayList items, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.items = items;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AutomaticTrialDialog.onCountryPicked(
                dialog, items, alertDialog, parent, view, position, id);
    }
}
