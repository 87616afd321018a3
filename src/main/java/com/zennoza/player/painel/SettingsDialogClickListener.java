/*
 * Click listener for items in MainActivity dialogs; it forwards the dialog and the clicked item
 * index to a handler picked by mode.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds an AppSession for modes 0 to 2 and a String for mode 3, which is why it is typed
     * Object.
     */
    public final Object session;

    @Override public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                SettingsClearFavoritesAction.Companion.clearFavorites(this.activity, (AppSession) this.session, dialogInterface, i);
                break;
            case 1:
                MainActivity.onSettingsOptionSelected(this.activity, (AppSession) this.session, dialogInterface, i);
                break;
            case 2:
                MainActivity.promptCatalogUploadConfirm(this.activity, (AppSession) this.session, dialogInterface, i);
                break;
            default:
                // Only the String constructor puts a String here; building with the AppSession
                // constructor and i = 3 stores an AppSession, and this cast then throws
                // ClassCastException.
                MainActivity.trailerButtonAction((String) this.session, this.activity, dialogInterface, i);
                break;
        }
    }

    /**
     * Intended for modes 0, 1 and 2: clearing favorites, a settings option, or the catalog upload
     * prompt.
     */
    public SettingsDialogClickListener(AppSession appSession, MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.session = appSession;
    }

    public SettingsDialogClickListener(MainActivity mainActivity, String str) {
        this.mode = 3;
        this.session = str;
        this.activity = mainActivity;
    }
}
