/*
 * Sends a click on a content block to MainActivity with the captured session and block. The kind
 * decides whether the header handler or the category handler runs.
 */
package com.zennoza.player;

import android.view.View;

public final class SessionBlockClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final AppSession session;
    public final ContentBlock block;

    public SessionBlockClickListener(MainActivity mainActivity, AppSession appSession, ContentBlock contentBlock, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.session = appSession;
        this.block = contentBlock;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        ContentBlock contentBlock = this.block;
        AppSession appSession = this.session;
        // Only kind 0 uses openBlockFromHeader, and every other kind uses openBlockCategory.
        switch (i) {
            case 0:
                MainActivity.openBlockFromHeader(mainActivity, appSession, contentBlock, view);
                return;
            default:
                MainActivity.openBlockCategory(mainActivity, appSession, contentBlock, view);
                return;
        }
    }
}
