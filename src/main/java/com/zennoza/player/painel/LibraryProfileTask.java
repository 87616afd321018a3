/*
 * Runnable whose five untyped fields hold different objects depending on the constructor. It
 * either applies a decoded bitmap through CatalogImageLoader, or changes or applies a profile
 * library in MainActivity. Each constructor fixes its own mode, and the field names match their
 * contents only in mode 2; run casts every field back to the type its constructor stored.
 */
package com.zennoza.player.painel;

import android.graphics.Bitmap;
import android.widget.ImageView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class LibraryProfileTask implements Runnable {
    public final int mode;
    /**
     * Used by all three modes and passed to each handler unchanged: first in mode 2, second in
     * mode 0 and fifth in mode 1.
     */
    public final long id;
    public final Object owner;
    public final Object readOwner;
    public final Object session;
    public final Object profile;
    public final Object library;

    /**
     * Mode 0: readOwner holds the ImageView, session the URL, profile the Bitmap and library the
     * Function0.
     */
    public LibraryProfileTask(CatalogImageLoader catalogImageLoader, long id, ImageView imageView, String url, Bitmap bitmap, Function0 actionCallback) {
        this.mode = 0;
        this.owner = catalogImageLoader;
        this.id = id;
        this.readOwner = imageView;
        this.session = url;
        this.profile = bitmap;
        this.library = actionCallback;
    }

    public LibraryProfileTask(long id, MainActivity mainActivity, ProfileLibraryReadOwner profileLibraryReadOwner, AppSession appSession, AppProfile appProfile, ProfileLibrary profileLibrary) {
        this.mode = 2;
        this.id = id;
        this.owner = mainActivity;
        this.readOwner = profileLibraryReadOwner;
        this.session = appSession;
        this.profile = appProfile;
        this.library = profileLibrary;
    }

    /**
     * Mode 1, though declared last: owner holds the session, readOwner the Function1, session
     * the profile, profile the activity and library the read owner.
     */
    public LibraryProfileTask(AppSession appSession, Function1 dialogHandle, AppProfile appProfile, MainActivity mainActivity, long id, ProfileLibraryReadOwner profileLibraryReadOwner) {
        this.mode = 1;
        this.owner = appSession;
        this.readOwner = dialogHandle;
        this.session = appProfile;
        this.profile = mainActivity;
        this.id = id;
        this.library = profileLibraryReadOwner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((CatalogImageLoader) this.owner).setBitmapIfCurrent(this.id, (ImageView) this.readOwner, (String) this.session, (Bitmap) this.profile, (Function0) this.library);
                return;
            case 1:
                MainActivity.changeProfileLibrary2((AppSession) this.owner, (Function1) this.readOwner, (AppProfile) this.session, (MainActivity) this.profile, this.id, (ProfileLibraryReadOwner) this.library);
                return;
            default:
                MainActivity.applyProfileLibrary(this.id, (MainActivity) this.owner, (ProfileLibraryReadOwner) this.readOwner, (AppSession) this.session, (AppProfile) this.profile, (ProfileLibrary) this.library);
                return;
        }
    }
}
