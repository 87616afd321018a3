/*
 * Forwards focus changes either to MainActivity.onSearchFieldFocusChange for a search field or to
 * MainActivity.onCardFocusChange for a card, passing the view and whether it gained focus.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;

public final class FocusListener implements View.OnFocusChangeListener {
    // Kind 0: target is a SearchEditText; otherwise it is the MainActivity.
    public final int kind;
    /**
     * Typed KeyEvent.Callback because both a View and an Activity implement that interface.
     */
    public final KeyEvent.Callback target;

    public FocusListener(KeyEvent.Callback target, int t) {
        this.kind = t;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        switch (this.kind) {
            case 0:
                MainActivity.onSearchFieldFocusChange((MainActivity.SearchEditText) this.target, view, z);
                return;
            default:
                MainActivity.onCardFocusChange((MainActivity) this.target, view, z);
        }
    }
}
