/*
 * Click listener bound to an AlertDialog; mode 0 forwards the click to
 * accountInformationDialogClick and any other mode to showFavoriteTeamGamesPromptClick, passing
 * the stored dialog along with the clicked view.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.view.View;

public final class AlertDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity.accountInformationDialogClick(this.dialog, view);
                break;
            default:
                MainActivity.showFavoriteTeamGamesPromptClick(this.dialog, view);
                break;
        }
    }

    public AlertDialogClickListener(AlertDialog alertDialog, int i) {
        this.mode = i;
        this.dialog = alertDialog;
    }
}
