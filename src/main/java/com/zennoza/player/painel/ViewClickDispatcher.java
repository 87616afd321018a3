/*
 * Forwards a view click to one of six static MainActivity handlers chosen by kind. Three Object
 * slots (list, dialog, session) carry whatever each handler needs, so their types change per kind
 * and onClick casts them back; the slot names match their content only for some kinds.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

public final class ViewClickDispatcher implements View.OnClickListener {

    // Selects the MainActivity callback; the Object fields hold different types per kind.
    public final int kind;

    public final MainActivity activity;
    public final Object dialog;

    public final Object list;
    public final Object session;

    /**
     * Kind 5 is reached through default and passes the dialog, activity, list and session to
     * onListDialogClick.
     */
    public ViewClickDispatcher(AlertDialog alertDialog, MainActivity activity, ArrayList arrayList, AppSession session) {
        kind = 5;
        this.dialog = alertDialog;
        this.activity = activity;
        this.list = arrayList;
        this.session = session;
    }

    /**
     * Kind 0: list holds the search field and session holds the Function0.
     */
    public ViewClickDispatcher(MainActivity.SearchEditText searchEditText, AlertDialog alertDialog, MainActivity activity, Function0 actionCallback) {
        kind = 0;
        this.list = searchEditText;
        this.dialog = alertDialog;
        this.activity = activity;
        this.session = actionCallback;
    }

    /**
     * General form for kinds 1 to 4: obj, obj2 and obj3 go to list, dialog and session in that
     * order and must match that kind's casts, e.g. kind 2 needs an AppSession, a CatalogItem and a
     * SeriesEpisode.
     */
    public ViewClickDispatcher(MainActivity activity, Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.activity = activity;
        this.list = obj;
        this.dialog = obj2;
        this.session = obj3;
    }

    @Override
    public final void onClick(View view) {
        // A kind outside 0 to 4 is treated as 5, and the casts throw ClassCastException if the
        // slots hold other types.
        switch (kind) {
            case 0:
                MainActivity.onSearchFieldSubmitted((MainActivity.SearchEditText) list, (AlertDialog) dialog, activity, (Function0) session, view);
                return;
            case 1:
                MainActivity.onProfileSelectionClick(activity, (ProfileSelectionTicket) list, (AppSession) dialog, (List) session, view);
                return;
            case 2:
                MainActivity.onEpisodeClick(activity, (AppSession) list, (CatalogItem) dialog, (SeriesEpisode) session, view);
                return;
            case 3:
                MainActivity.onItemButtonClick(activity, (AppSession) list, (Button) dialog, (CatalogItem) session, view);
                return;
            case 4:
                MainActivity.onExistingPinSubmitted(activity, (EditText) this.list, (AlertDialog) dialog, (Function0) session, view);
                return;
            default:
                MainActivity.onListDialogClick((AlertDialog) dialog, activity, (List) list, (AppSession) session, view);
        }
    }
}
