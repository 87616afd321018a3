/*
 * Turns a click into a move to the previous or next category page of one content block, passing
 * the captured page, layout, session and block to MainActivity.
 */
package com.zennoza.player;

import android.view.View;
import android.widget.LinearLayout;

public final class BlockLayoutClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Final, so every click passes the page number captured when the listener was built, even
     * after the page shown has changed.
     */
    public final int page;
    public final LinearLayout layout;
    public final MainActivity activity;
    public final AppSession session;
    public final ContentBlock block;

    public BlockLayoutClickListener(int i, LinearLayout linearLayout, MainActivity mainActivity, AppSession appSession, ContentBlock contentBlock, int i2) {
        this.kind = i2;
        this.page = i;
        this.layout = linearLayout;
        this.activity = mainActivity;
        this.session = appSession;
        this.block = contentBlock;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 goes to openPreviousCategoryPage, and any other kind goes to
        // openNextCategoryPage.
        switch (this.kind) {
            case 0:
                MainActivity.openPreviousCategoryPage(this.page, this.layout, this.activity, this.session, this.block, view);
                return;
            default:
                MainActivity.openNextCategoryPage(this.page, this.layout, this.activity, this.session, this.block, view);
                return;
        }
    }
}
