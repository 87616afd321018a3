/*
 * Cancel listener holding a session. When the dialog is cancelled, it reports the session and
 * dialog to showPlaybackWithResumeDecline for mode 0, or to onSessionDialogCancelled for every
 * other mode.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class SessionCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final MainActivity activity;
    public final AppSession session;

    public SessionCancelListener(AppSession appSession, MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.session = appSession;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                MainActivity.showPlaybackWithResumeDecline(this.activity, this.session, dialogInterface);
                return;
            default:
                MainActivity.onSessionDialogCancelled(this.activity, this.session, dialogInterface);
                return;
        }
    }
}
