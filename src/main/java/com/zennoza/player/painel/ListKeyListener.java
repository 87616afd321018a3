/*
 * Sends key events from a top bar entry to MainActivity.onTopBarKey with its index and the list,
 * and returns that method's result to say whether the key was consumed.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ListKeyListener implements View.OnKeyListener {
    public final int index;
    public final List items;

    public ListKeyListener(ArrayList arrayList, int index) {
        this.index = index;
        this.items = arrayList;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        return MainActivity.onTopBarKey(this.index, this.items, view, i, keyEvent);
    }
}
