/*
 * Packs up to four values and a boolean so one of seven catalog or session steps can run later as
 * a Runnable. All four value fields are Object and change meaning by mode, so run casts each back
 * to the type its target expects. Modes 0, 1 and 5 are fixed by their constructors; modes 2 and 6
 * share the AppSession constructor and modes 3 and 4 share the MainActivity constructor, with the
 * caller's int choosing between them.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;

import com.zennoza.player.ContentItem;
import com.zennoza.player.PlayerMenu;

import java.io.Serializable;
import java.util.List;

public final class SessionTask implements Runnable {
    public final int mode;
    /**
     * Holds a ScopedSession in modes 0 and 1, an AppSession in 2, 5 and 6, and a MainActivity in 3
     * and 4.
     */
    public final Object session;
    public final Object profile;
    public final Object fixture;
    /**
     * Last value each target needs: ContentItem, List, RenewalHeaderReadTicket, String, Exception,
     * String or AlertDialog for modes 0 through 6 in turn.
     */
    public final Object value;
    public final boolean flag;

    @Override public final void run() {
        Object session = this.session;
        Object profile = this.profile;
        Object fixture = this.fixture;
        Object value = this.value;
        boolean flag = this.flag;
        // Cases 0 and 1 go to CatalogApiClient; all other modes go to MainActivity.
        switch (mode) {
            case 0:
                CatalogApiClient.warmVodSourceArtwork2((CatalogApiClient.ScopedSession) session, flag, (CatalogApiClient) profile, (PlayerMenu) fixture, (ContentItem) value);
                break;
            case 1:
                CatalogApiClient.warmArtworkMetadata2((CatalogApiClient) profile, (CatalogApiClient.ScopedSession) session, (PlayerMenu) fixture, (List) value, flag);
                break;
            case 2:
                MainActivity.refreshAccountExpiration2((AppSession) session, (CommercialUiSelection) profile, flag, (MainActivity) fixture, (RenewalHeaderReadTicket) value);
                break;
            case 3:
                MainActivity.onStartupOutcomeReported((MainActivity) session, (AppSession) profile, (String) fixture, flag, (String) value);
                break;
            case 4:
                MainActivity.onCatalogNavigationRefreshFailed((MainActivity) session, (AppSession) profile, (CatalogNavigationRefreshSelection) fixture, flag, (Exception) value);
                break;
            case 5:
                MainActivity.invokeSportsReminderPersist((AppSession) session, (AppProfile) profile, (SportsFixture) fixture, (String) value, flag);
                break;
            // Reached with mode 6 or any unlisted value; value must then be an AlertDialog or the
            // cast throws ClassCastException.
            default:
                MainActivity.refreshCommercialDialog((AppSession) session, (CommercialUiSelection) profile, flag, (MainActivity) fixture, (AlertDialog) value);
                break;
        }
    }

    /**
     * Used for mode 2 with a RenewalHeaderReadTicket or for the default mode with an AlertDialog
     * as sourceData; a mismatched pair throws ClassCastException in run.
     */
    public SessionTask(AppSession appSession, CommercialUiSelection commercialUiSelection, boolean forceRefresh, MainActivity activity, Object sourceData, int i) {
        this.mode = i;
        this.session = appSession;
        this.profile = commercialUiSelection;
        this.flag = forceRefresh;
        this.fixture = activity;
        this.value = sourceData;
    }

    /**
     * Taking Serializable lets both a String and an Exception fit: mode 3 expects content and the
     * last argument to be Strings, mode 4 expects a CatalogNavigationRefreshSelection and an
     * Exception.
     */
    public SessionTask(MainActivity mainActivity, AppSession appSession, Object content, boolean resetPlayback, Serializable serializable, int i) {
        this.mode = i;
        this.session = mainActivity;
        this.profile = appSession;
        this.fixture = content;
        this.flag = resetPlayback;
        this.value = serializable;
    }

    /**
     * Sets mode 1; run passes the client first and the ScopedSession second, the reverse of mode
     * 0.
     */
    public SessionTask(CatalogApiClient catalogApiClient, CatalogApiClient.ScopedSession scopedSession, PlayerMenu playerMenu, List items, boolean flag) {
        this.mode = 1;
        this.profile = catalogApiClient;
        this.session = scopedSession;
        this.fixture = playerMenu;
        this.value = items;
        this.flag = flag;
    }

    public SessionTask(CatalogApiClient.ScopedSession scopedSession, boolean flag, CatalogApiClient catalogApiClient, PlayerMenu playerMenu, ContentItem contentItem) {
        this.mode = 0;
        this.session = scopedSession;
        this.flag = flag;
        this.profile = catalogApiClient;
        this.fixture = playerMenu;
        this.value = contentItem;
    }

    /**
     * Sets mode 5; the String is stored in value and passed fourth, before the boolean.
     */
    public SessionTask(AppSession appSession, AppProfile appProfile, SportsFixture sportsFixture, String targetAccountNumber, boolean updateExistingContinueWatching) {
        this.mode = 5;
        this.session = appSession;
        this.profile = appProfile;
        this.fixture = sportsFixture;
        this.value = targetAccountNumber;
        this.flag = updateExistingContinueWatching;
    }
}
