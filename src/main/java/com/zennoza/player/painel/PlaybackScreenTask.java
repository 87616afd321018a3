/*
 * Runnable that either reloads a profile library or records watched history, depending on which
 * constructor built it. Both constructors reuse the same loosely typed fields for different
 * objects.
 */
package com.zennoza.player.painel;

public final class PlaybackScreenTask implements Runnable {
    public final int mode;
    /**
     * Passed unchanged to either handler.
     */
    public final long id;
    public final Object activity;
    public final Object libraryOwner;
    public final AppSession session;

    public PlaybackScreenTask(long id, MainActivity mainActivity, ProfileLibraryReadOwner profileLibraryReadOwner, AppSession appSession) {
        this.mode = 0;
        this.id = id;
        this.activity = mainActivity;
        this.libraryOwner = profileLibraryReadOwner;
        this.session = appSession;
    }

    /**
     * Mode 1 stores the AppProfile in the field named activity and the CatalogItem in
     * libraryOwner, which are the fields run casts them back from.
     */
    public PlaybackScreenTask(AppSession appSession, AppProfile appProfile, CatalogItem catalogItem, long id) {
        this.mode = 1;
        this.session = appSession;
        this.activity = appProfile;
        this.libraryOwner = catalogItem;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.reloadProfileLibrary(this.id, (MainActivity) this.activity, (ProfileLibraryReadOwner) this.libraryOwner, this.session);
                return;
            default:
                PlaybackScreenListener.Companion.recordWatchedHistory(this.session, (AppProfile) this.activity, (CatalogItem) this.libraryOwner, this.id);
                return;
        }
    }
}
