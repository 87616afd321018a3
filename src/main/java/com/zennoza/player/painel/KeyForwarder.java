/*
 * Forwards key events to one of two handlers and returns their result, so a true result consumes
 * the key. Kind 0 goes to EditorialHeroView.handleFocusKey and any other value to
 * YouTubeTrailerDialog.onWebViewKey.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class KeyForwarder implements View.OnKeyListener {
    // Kind 0: owner is a View and group the hero; otherwise owner is the trailer dialog and group its WebView.
    public final int kind;
    public final Object owner;
    /**
     * Typed ViewGroup because both values stored here, the hero view and a WebView, are cast from
     * it.
     */
    public final ViewGroup group;

    public KeyForwarder(Object owner, ViewGroup group, int t) {
        this.kind = t;
        this.owner = owner;
        this.group = group;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                return MainActivity.EditorialHeroView.handleFocusKey((View) this.owner, (MainActivity.EditorialHeroView) this.group, view, i, keyEvent);
            default:
                return YouTubeTrailerDialog.onWebViewKey((YouTubeTrailerDialog) this.owner, (WebView) this.group, view, i, keyEvent);
        }
    }
}
