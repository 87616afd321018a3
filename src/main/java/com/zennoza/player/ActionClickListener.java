/*
 * Click listener that holds a navigation context: a layout, the activity, two deques, the session,
 * a query and a selection set. It passes all of these with the clicked view to MainActivity, using
 * onNavigateClick for mode 0 and onNavigateAlternateClick otherwise.
 */
package com.zennoza.player;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayDeque;
import java.util.Set;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * The constructor stores the deques and the set as given, so the handler works on the same
     * collections the creator holds.
     */
    public final ArrayDeque pending;
    public final AppSession session;
    public final Set selected;
    public final String query;
    public final ArrayDeque queue;
    public final int mode;
    public final MainActivity activity;
    public final LinearLayout layout;

    public ActionClickListener(LinearLayout layout, MainActivity activity, ArrayDeque pending, ArrayDeque queue, AppSession session, String query, Set selected, int mode) {
        this.mode = mode;
        this.layout = layout;
        this.activity = activity;
        this.pending = pending;
        this.queue = queue;
        this.session = session;
        this.query = query;
        this.selected = selected;
    }

    public final void onClick(android.view.View view) {
        switch (this.mode) {
            case 0:
                MainActivity.onNavigateClick(this.layout, this.activity, this.pending, this.queue, this.session, this.query, this.selected, view);
                return;
            // Any non-zero mode takes the alternate handler.
            default:
                MainActivity.onNavigateAlternateClick(this.layout, this.activity, this.pending, this.queue, this.session, this.query, this.selected, view);
                return;
        }
    }
}
