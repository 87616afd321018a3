/*
 * Defers one of three MainActivity callbacks covering library page results, channel recording
 * selection and profile library loading. Every argument is kept in an untyped final field and cast
 * back to its real type in run according to kind. The field names follow one callback's roles and
 * do not hold for every kind. A kind paired with arguments of the wrong types fails with a
 * ClassCastException only when run executes.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;

public final class MainActivityTaskRunnable implements Runnable {
    public final int kind;

    public final Object ticket;

    public final Object payload;

    public final Object library;

    public final Object favoriteSyncState;

    public final Object selection;

    public final Object extra;

    public final MainActivity activity;

    public final AppSession session;

    /**
     * Fixes kind at 1 and stores the dialog in ticket, matching the casts in the recording
     * selection branch of run.
     */
    public MainActivityTaskRunnable(AlertDialog dialog, MainActivity activity, AppSession session,
            Object favoriteSyncState, CatalogApiClient library, CatalogUiSnapshot payload,
            RecordedProgramsSelection selection, CatalogItem extra) {
        this.kind = 1;
        this.ticket = dialog;
        this.activity = activity;
        this.session = session;
        this.favoriteSyncState = favoriteSyncState;
        this.library = library;
        this.payload = payload;
        this.selection = selection;
        this.extra = extra;
    }

    /**
     * General constructor for kinds 0 and 2, and any other value, which run treats like 2. The
     * caller must pass field values whose types match that kind's casts in run.
     */
    public MainActivityTaskRunnable(MainActivity activity, ProfileLibraryReadTicket ticket,
            Object payload, Object library, AppSession session,
            Object favoriteSyncState, Object selection, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.ticket = ticket;
        this.payload = payload;
        this.library = library;
        this.session = session;
        this.favoriteSyncState = favoriteSyncState;
        this.selection = selection;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 (a page of the library resolved) resolves what is still unresolved of the
            // ticket's read; kind 1 (a channel's recordings chosen) has no handler of its own, the
            // read being the list's own in MainActivity.openRecordedChannels, and only closes its
            // dialog. Kind 2 expects library to hold the ProfileLibrary, selection the AppProfile
            // and extra the ProfileLibraryReadOwner.
            case 0 -> activity.resolveProfileLibrary(session, ((ProfileLibraryReadTicket) ticket).getOwner(),
                    ((ProfileLibraryReadTicket) ticket).getRequest());
            case 1 -> ((AlertDialog) ticket).dismiss();
            default -> MainActivity.applyProfileLibrary(((ProfileLibraryReadTicket) ticket).getRequest(),
                    activity, (ProfileLibraryReadOwner) extra, session, (AppProfile) selection, (ProfileLibrary) library);
        }
    }
}
