/*
 * Runnable that carries the arguments of one deferred UI call and, when run, forwards them to a
 * static method chosen by mode. Modes 0 to 2 target MainActivity's list, section and content-block
 * display. Mode 3 attaches a P2P engine to a live channel preview, and modes 4 and above report a
 * catalog item's load success or failure to the painel MainActivity. The fields are untyped and
 * are cast per mode in run, so each constructor must fill them in the layout its mode expects.
 */
package com.zennoza.player;

import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.zennoza.player.painel.CatalogItem;
import com.zennoza.player.painel.LiveChannelPreviewSource;
import com.zennoza.player.painel.LiveChannelPreviewView;

import java.util.List;

public final class DeferredMainCall implements Runnable {
    public final int index;
    public final KeyEvent.Callback view;
    public final Object groupArg;
    public final Object listArg;
    public final Object sessionArg;
    public final int mode;

    /**
     * General constructor. The objects passed must have runtime types that match the casts for the
     * given mode, or run throws ClassCastException.
     */
    public DeferredMainCall(int index, KeyEvent.Callback view, Object groupArg, Object listArg, Object sessionArg, int mode) {
        this.mode = mode;
        this.index = index;
        this.view = view;
        this.groupArg = groupArg;
        this.listArg = listArg;
        this.sessionArg = sessionArg;
    }

    /**
     * Mode 1 shortcut: the section goes in groupArg and the list in listArg, which matches the
     * casts in case 1.
     */
    public DeferredMainCall(int index, MainActivity activity, List list, AppSession session, AppSection section) {
        this.mode = 1;
        this.index = index;
        this.view = activity;
        this.listArg = list;
        this.sessionArg = session;
        this.groupArg = section;
    }

    /**
     * Mode 2 shortcut: the content block goes in listArg and the layout in groupArg.
     */
    public DeferredMainCall(AppSession session, ContentBlock block, int index, MainActivity activity, LinearLayout layout) {
        this.mode = 2;
        this.sessionArg = session;
        this.listArg = block;
        this.index = index;
        this.view = activity;
        this.groupArg = layout;
    }

    public final void run() {
        int mode = this.mode;
        int index = this.index;
        Object session = this.sessionArg;
        Object list = this.listArg;
        Object group = this.groupArg;
        KeyEvent.Callback view = this.view;
        switch (mode) {
            case 0:
                MainActivity.showListInLayout(index, (MainActivity) view, (LinearLayout) group, (List) list, (AppSession) session);
                return;
            case 1:
                MainActivity.showSectionItems(index, (MainActivity) view, (List) list, (AppSession) session, (AppSection) group);
                return;
            case 2:
                MainActivity.showContentBlock((AppSession) session, (ContentBlock) list, index, (MainActivity) view, (LinearLayout) group);
                return;
            case 3:
                // In this mode the view slot holds the preview view, groupArg holds the engine,
                // listArg holds the address string and sessionArg holds the preview source.
                ((LiveChannelPreviewView) view).attachEngine(index, (P2pPlaybackEngine) group, (String) list, (LiveChannelPreviewSource) session);
                return;
            case 4:
                com.zennoza.player.painel.MainActivity.onOpenCatalogItemSelected((com.zennoza.player.painel.AppSession) session, (CatalogItem) list, (com.zennoza.player.painel.MainActivity) view, index);
                return;
            // Any mode above 4 is treated as the failure path, with listArg holding the Exception.
            default:
                com.zennoza.player.painel.MainActivity.openCatalogFailure(index, (com.zennoza.player.painel.MainActivity) view, (Exception) list, (com.zennoza.player.painel.AppSession) session);
                return;
        }
    }
}
