/*
 * Key listener that passes the view, key code and event, plus the stored Function1, to a MainActivity
 * handler chosen by mode. The returned boolean tells Android whether the event was consumed, so
 * the handler's result decides whether the view still receives the key.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;

import kotlin.jvm.functions.Function1;

public final class KeyListenerAdapter implements View.OnKeyListener {
    public final int mode;
    public final Function1 state;

    @Override public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        switch (mode) {
            case 0:
                return MainActivity.showFavoriteTeamGamesPromptKey(this.state, view, i, keyEvent);
            default:
                return MainActivity.handleFavoriteTeamGamesKey(this.state, view, i, keyEvent);
        }
    }

    public KeyListenerAdapter(Function1 callback, int i) {
        this.mode = i;
        this.state = callback;
    }
}
