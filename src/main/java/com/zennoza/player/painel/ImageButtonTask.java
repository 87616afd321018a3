/*
 * Posts a search-panel step for one ImageButton as a Runnable: mode 0 calls focusSearchIcon on
 * MainActivity$createSearchPanel$1$4, 1 calls setupSearchButton, and any other value calls
 * onSearchPanelButtonClick.
 */
package com.zennoza.player.painel;

import android.widget.ImageButton;

public final class ImageButtonTask implements Runnable {
    public final int mode;
    public final ImageButton button;

    @Override public final void run() {
        switch (mode) {
            case 0:
                MainActivity$createSearchPanel$1$4.focusSearchIcon(button);
                break;
            case 1:
                MainActivity.setupSearchButton(button);
                break;
            default:
                MainActivity.onSearchPanelButtonClick(button);
                break;
        }
    }

    public ImageButtonTask(ImageButton imageButton, int i) {
        this.mode = i;
        this.button = imageButton;
    }
}
