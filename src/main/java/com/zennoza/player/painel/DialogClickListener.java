/*
 * Dispatches dialog list or button clicks to MainActivity handlers for profiles, favorite lists,
 * game reminders and diagnostic confirmation. A payload and a session-like value are kept untyped
 * and cast per kind, and the dialog and pressed index are passed through.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Object payload;

    public final Object session;

    public final MainActivity activity;

    /**
     * Activity-first form. Kinds 0, 2 and 3 use it, because their branches read session as an
     * AppSession.
     */
    public DialogClickListener(MainActivity activity, 
            AppSession session, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.payload = payload;
    }

    /**
     * Payload-first form with an untyped session. Kind 1 needs this form because it reads session
     * as a Function1 rather than an AppSession.
     */
    public DialogClickListener(Object payload, MainActivity activity, 
            Object session, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 expects an AppProfile payload, kind 1 a List, and kind 2 a GameReminder. Every
        // other kind expects an Function0 and confirms the diagnostic submission.
        switch (kind) {
            case 0 -> MainActivity.onProfileDialogClick(
                    (AppProfile) payload, activity, (AppSession) session, dialog, which);
            case 1 -> MainActivity.onFavoriteListClick(
                    (List) payload, activity, (Function1) session, dialog, which);
            case 2 -> MainActivity.onGameReminderClick(
                    activity, (AppSession) session, (GameReminder) payload, dialog, which);
            default -> MainActivity.confirmDiagnosticSubmission3(
                    activity, (AppSession) session, (Function0) payload, dialog, which);
        }
    }
}
