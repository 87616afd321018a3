/*
 * Sends key events from two kinds of views to MainActivity handlers. The search field and its
 * button use kind 0, and live row items use kind 1. The boolean each handler returns is returned
 * unchanged, so the handler decides whether the key is consumed.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

public final class MainActivityKeyListener implements View.OnKeyListener {
    public final int kind;

    public final Object adapter;

    public final Object holder;

    public final MainActivity activity;

    /**
     * Kind 0: adapter holds the search text field and holder the button, which the search key
     * handler receives as is.
     */
    public MainActivityKeyListener(MainActivity activity, 
            MainActivity.SearchEditText adapter, ImageButton holder) {
        this.kind = 0;
        this.activity = activity;
        this.adapter = adapter;
        this.holder = holder;
    }

    /**
     * Kind 1: adapter and holder are the live rows adapter and the row holder the event belongs
     * to.
     */
    public MainActivityKeyListener(MainActivity.LiveRowsAdapter adapter, 
            MainActivity.LiveRowHolder holder, MainActivity activity) {
        this.kind = 1;
        this.adapter = adapter;
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        return switch (kind) {
            case 0 -> MainActivity.handleSearchEditKey(
                    activity, (MainActivity.SearchEditText) adapter,
                    (ImageButton) holder, view, keyCode, event);
            default -> MainActivity.LiveRowsAdapter.dispatchRowKey(
                    (MainActivity.LiveRowsAdapter) adapter, (MainActivity.LiveRowHolder) holder,
                    activity, view, keyCode, event);
        };
    }
}
