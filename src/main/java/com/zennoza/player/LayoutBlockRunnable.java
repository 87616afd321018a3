/*
 * Defers one of two MainActivity rendering steps, carrying a layout, activity, session, an index
 * and two loosely typed slots. The constructor picks the step: the first stores a List and a
 * ContentBlock for renderCategoryPage, and the second stores an AppSection and a PlayerMenu for
 * loadSectionBlocks.
 */
package com.zennoza.player;

import android.widget.LinearLayout;

import java.util.List;

public final class LayoutBlockRunnable implements Runnable {
    public final int kind;
    public final LinearLayout layout;
    public final MainActivity activity;
    public final AppSession session;
    /**
     * Holds the List for kind 0 or the AppSection for kind 1; run() casts it back to the type its
     * kind implies.
     */
    public final Object data;
    public final int index;
    /**
     * Holds the ContentBlock for kind 0 or the PlayerMenu for kind 1.
     */
    public final Object parent;

    public LayoutBlockRunnable(LinearLayout linearLayout, MainActivity mainActivity, AppSession appSession, List list, int i, ContentBlock contentBlock) {
        this.kind = 0;
        this.layout = linearLayout;
        this.activity = mainActivity;
        this.session = appSession;
        this.data = list;
        this.index = i;
        this.parent = contentBlock;
    }

    public LayoutBlockRunnable(AppSession appSession, AppSection appSection, PlayerMenu playerMenu, MainActivity mainActivity, int i, LinearLayout linearLayout) {
        this.kind = 1;
        this.session = appSession;
        this.data = appSection;
        this.parent = playerMenu;
        this.activity = mainActivity;
        this.index = i;
        this.layout = linearLayout;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.renderCategoryPage(this.layout, this.activity, this.session, (List) this.data, this.index, (ContentBlock) this.parent);
                return;
            default:
                MainActivity.loadSectionBlocks(this.session, (AppSection) this.data, (PlayerMenu) this.parent, this.activity, this.index, this.layout);
                return;
        }
    }
}
