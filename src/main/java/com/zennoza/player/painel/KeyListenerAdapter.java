/*
 * Key listener that passes the view, key code and event, plus the stored l_2, to a MainActivity
 * handler chosen by mode. The returned boolean tells Android whether the event was consumed, so
 * the handler's result decides whether the view still receives the key.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;

import f2.l_2;

public final class KeyListenerAdapter implements View.OnKeyListener {
    public final int mode;
    public final l_2 state;

    @Override public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        switch (mode) {
            case 0:
                return MainActivity.showFavoriteTeamGamesPromptKey(this.state, view, i, keyEvent);
            default:
                return MainActivity.handleFavoriteTeamGamesKey(this.state, view, i, keyEvent);
        }
    }

    public KeyListenerAdapter(l_2 callback, int i) {
        this.mode = i;
        this.state = callback;
    }
}
