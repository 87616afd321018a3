/*
 * Defers one of three favorite-team steps for a profile so it can run as a Runnable. Each
 * constructor fixes the mode, and because the steps need different argument types, two Object
 * fields are reused: teams holds a List or a SharedPreferences, and ticket holds a
 * ProfileSelectionTicket or a String. run casts them back according to mode and passes the rest in
 * the order each target expects.
 */
package com.zennoza.player.painel;

import android.content.SharedPreferences;

import java.util.List;

public final class FavoriteTeamsTask implements Runnable {
    public final int mode;
    public final AppProfile profile;
    /**
     * A List of teams in modes 0 and 1, a SharedPreferences in mode 2.
     */
    public final Object teams;
    public final MainActivity activity;
    public final boolean flag;
    public final AppSession session;
    /**
     * A ProfileSelectionTicket in modes 0 and 1, a String value in mode 2.
     */
    public final Object ticket;
    public final String name;

    @Override public final void run() {
        AppProfile profile = this.profile;
        Object teams = this.teams;
        MainActivity activity = this.activity;
        boolean flag = this.flag;
        AppSession session = this.session;
        Object ticket = this.ticket;
        String name = this.name;
        switch (mode) {
            case 0:
                MainActivity$editFavoriteTeams$1.applySavedFavoriteTeams(profile, (List) teams, activity, flag, session, (ProfileSelectionTicket) ticket, name);
                break;
            case 1:
                MainActivity$editFavoriteTeams$1.saveFavoriteTeams2(profile, (List) teams, activity, flag, session, (ProfileSelectionTicket) ticket, name);
                break;
            default:
                // Only mode 2 reaches here, set by the SharedPreferences constructor; no
                // constructor sets any value other than 0, 1 or 2.
                MainActivity.saveFavoriteTeamsToPreferences(session, name, profile, activity, flag, (SharedPreferences) teams, (String) ticket);
                break;
        }
    }

    /**
     * Sets mode 2; the preferences and value are parked in teams and ticket for run to cast back.
     */
    public FavoriteTeamsTask(AppSession appSession, String name, AppProfile appProfile, MainActivity mainActivity, boolean z, SharedPreferences preferences, String value) {
        this.mode = 2;
        this.session = appSession;
        this.name = name;
        this.profile = appProfile;
        this.activity = mainActivity;
        this.flag = z;
        this.teams = preferences;
        this.ticket = value;
    }

    /**
     * Sets mode 0, which runs applySavedFavoriteTeams.
     */
    public FavoriteTeamsTask(AppProfile appProfile, List list, MainActivity mainActivity, boolean z, AppSession appSession, ProfileSelectionTicket ticket, String name) {
        this.mode = 0;
        this.profile = appProfile;
        this.teams = list;
        this.activity = mainActivity;
        this.flag = z;
        this.session = appSession;
        this.ticket = ticket;
        this.name = name;
    }

    /**
     * Sets mode 1, which runs saveFavoriteTeams2; it takes the same values as the mode 0
     * constructor in a different order, and that order alone tells the two apart at the call site.
     */
    public FavoriteTeamsTask(MainActivity mainActivity, ProfileSelectionTicket profileSelectionTicket, List list, AppSession appSession, AppProfile appProfile, boolean z, String name) {
        this.mode = 1;
        this.activity = mainActivity;
        this.ticket = profileSelectionTicket;
        this.teams = list;
        this.session = appSession;
        this.profile = appProfile;
        this.flag = z;
        this.name = name;
    }
}
