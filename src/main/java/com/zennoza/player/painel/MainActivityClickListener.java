/*
 * Handles clicks on one profile library entry. The activity, the entry's position and the session
 * are fixed at construction, and each click passes them with the clicked view to
 * MainActivity.onProfileLibraryItemClick.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final int position;

    public final AppSession session;

    public MainActivityClickListener(AppSession session, 
            MainActivity activity, int position) {
        this.activity = activity;
        this.position = position;
        this.session = session;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onProfileLibraryItemClick(
                activity, position, session, view);
    }
}
