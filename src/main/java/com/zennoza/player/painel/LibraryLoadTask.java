/*
 * Runnable that carries a profile library request and, when run, sends it to loadProfileLibrary or
 * runLiveFavoriteSync. mode is never a parameter; it depends on which constructor is called, and
 * the two constructors differ only in parameter order.
 */
package com.zennoza.player.painel;

public final class LibraryLoadTask implements Runnable {
    public final int mode;
    public final AppSession session;
    public final AppProfile profile;
    public final MainActivity activity;
    public final String key;
    public final ProfileLibraryReadOwner libraryOwner;
    public final long timestamp;

    /**
     * Session-first argument order selects mode 1, so run calls runLiveFavoriteSync.
     */
    public LibraryLoadTask(AppSession appSession, AppProfile appProfile, MainActivity mainActivity, String key, ProfileLibraryReadOwner profileLibraryReadOwner, long timestamp) {
        this.mode = 1;
        this.session = appSession;
        this.profile = appProfile;
        this.activity = mainActivity;
        this.key = key;
        this.libraryOwner = profileLibraryReadOwner;
        this.timestamp = timestamp;
    }

    /**
     * Activity-first argument order selects mode 0, the loadProfileLibrary path. Both paths then
     * receive the same six values in the same order: session, profile, activity, key, owner and
     * timestamp.
     */
    public LibraryLoadTask(MainActivity mainActivity, String key, ProfileLibraryReadOwner profileLibraryReadOwner, long timestamp, AppSession appSession, AppProfile appProfile) {
        this.mode = 0;
        this.activity = mainActivity;
        this.key = key;
        this.libraryOwner = profileLibraryReadOwner;
        this.timestamp = timestamp;
        this.session = appSession;
        this.profile = appProfile;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.loadProfileLibrary(this.session, this.profile, this.activity, this.key, this.libraryOwner, this.timestamp);
                return;
            default:
                MainActivity.runLiveFavoriteSync(this.session, this.profile, this.activity, this.key, this.libraryOwner, this.timestamp);
                return;
        }
    }
}
