/*
 * Passes key events from a profile chooser view to ProfileChooserView.handleDirectionKey, adding
 * two indices, the item list and the list of focusable views fixed at creation. Its result is
 * returned unchanged, so the key counts as consumed when that method returns true.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ProfileKeyListener implements View.OnKeyListener {
    public final int index;
    public final List items;
    public final int position;
    public final ProfileChooserView chooser;
    public final List focusables;

    /**
     * Both lists are kept by reference, not copied.
     */
    public ProfileKeyListener(int index, ArrayList arrayList, int position, ProfileChooserView chooserView, ArrayList arrayList2) {
        this.index = index;
        this.items = arrayList;
        this.position = position;
        this.chooser = chooserView;
        this.focusables = arrayList2;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        return ProfileChooserView.handleDirectionKey(this.index, this.items, this.position, this.chooser, this.focusables, view, i, keyEvent);
    }
}
