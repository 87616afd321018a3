/*
 * Handles clicks on catalog item views by calling one of six static handlers with the activity,
 * session, item and clicked view. Kinds 0 to 3 go to MainActivity; kind 4 opens the item of a
 * profile library card and any higher value takes it off the profile's list.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class ItemClickDispatcher implements View.OnClickListener {

    public final int kind;

    public final MainActivity activity;
    public final AppSession session;
    public final CatalogItem item;

    /**
     * The two constructors differ only in whether session or item comes second. Both take kind
     * explicitly and fill the same fields, so either order gives the same behaviour for a given
     * kind.
     */
    public ItemClickDispatcher(MainActivity activity, AppSession session, CatalogItem item, int i) {
        kind = i;
        this.activity = activity;
        this.session = session;
        this.item = item;
    }

    public ItemClickDispatcher(MainActivity mainActivity, CatalogItem catalogItem, AppSession session, int i) {
        kind = i;
        this.activity = mainActivity;
        this.item = catalogItem;
        this.session = session;
    }

    @Override
    public final void onClick(View view) {
        // Any kind above 4 takes the item off the profile library.
        switch (kind) {
            case 0:
                MainActivity.onSearchContentItemClick(activity, session, item, view);
                return;
            case 1:
                MainActivity.onItemOpenClick(activity, session, item, view);
                return;
            case 2:
                MainActivity.onItemInfoClick(activity, session, item, view);
                return;
            case 3:
                MainActivity.onItemActionClick(activity, session, item, view);
                return;
            case 4:
                activity.handleContentClick(session, item);
                return;
            default:
                activity.saveProfileFavorite(session, item, false);
        }
    }
}
