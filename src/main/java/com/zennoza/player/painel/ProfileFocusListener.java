/*
 * Forwards a focus change on one team button to ProfileChooserView.onTeamButtonFocusChange, adding
 * the chooser, the item list, the button's index and the button captured at creation.
 */
package com.zennoza.player.painel;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public final class ProfileFocusListener implements View.OnFocusChangeListener {
    public final ProfileChooserView chooser;
    public final List items;
    public final int index;
    public final Button button;

    /**
     * The list is stored by reference, not copied, so later changes to it are seen at focus time.
     */
    public ProfileFocusListener(ProfileChooserView chooserView, ArrayList arrayList, int position, Button button) {
        this.chooser = chooserView;
        this.items = arrayList;
        this.index = position;
        this.button = button;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        ProfileChooserView.onTeamButtonFocusChange(this.chooser, this.items, this.index, this.button, view, z);
    }
}
