/*
 * Bundles the views and data for a player channel info panel so MainActivity can fill it from a
 * Runnable. The constructor takes eleven values plus a mode and stores them; run forwards all
 * eleven in the same order to one of two static methods. The views are held directly, so the task
 * acts on the exact TextViews, ProgressBar and LinearLayout given when it was built.
 */
package com.zennoza.player.painel;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import androidx.media3.exoplayer.ExoPlayer;

public final class CatalogLoadTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AppSession session;
    /**
     * Page value of type ExoPlayer, handed through unchanged as the third argument.
     */
    public final ExoPlayer catalogPage;
    public final LinearLayout layout;
    public final CatalogItem item;
    public final CatalogItem secondItem;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ProgressBar progressBar;
    public final TextView infoView;
    /**
     * Filled from the constructor's callback parameter; run passes it as the last argument.
     */
    public final Function1 searchState;

    @Override public final void run() {
        // Fields are copied to locals first; both branches then use the same argument list.
        ExoPlayer catalogPage = this.catalogPage;
        CatalogItem item = this.item;
        TextView titleView = this.titleView;
        TextView subtitleView = this.subtitleView;
        ProgressBar progressBar = this.progressBar;
        TextView infoView = this.infoView;
        Function1 searchState = this.searchState;
        MainActivity activity = this.activity;
        AppSession session = this.session;
        LinearLayout layout = this.layout;
        CatalogItem secondItem = this.secondItem;
        // Mode 0 calls onPlayerChannelInfoReady; any other value calls updatePlayerChannelInfo
        // with identical arguments.
        switch (mode) {
            case 0:
                MainActivity.onPlayerChannelInfoReady(activity, session, catalogPage, layout, item, secondItem, titleView, subtitleView, progressBar, infoView, searchState);
                break;
            default:
                MainActivity.updatePlayerChannelInfo(activity, session, catalogPage, layout, item, secondItem, titleView, subtitleView, progressBar, infoView, searchState);
                break;
        }
    }

    /**
     * Argument order matters: both CatalogItem parameters share a type, and titleView,
     * subtitleView and infoView are all TextView, so a swapped pair compiles and reaches the
     * handler in the wrong slot.
     */
    public CatalogLoadTask(MainActivity mainActivity, AppSession appSession, ExoPlayer catalogPage, LinearLayout linearLayout, CatalogItem catalogItem,
                    CatalogItem catalogItem2, TextView titleView, TextView subtitleView, ProgressBar progressBar, TextView infoView, Function1 callback, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.session = appSession;
        this.catalogPage = catalogPage;
        this.layout = linearLayout;
        this.item = catalogItem;
        this.secondItem = catalogItem2;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.progressBar = progressBar;
        this.infoView = infoView;
        this.searchState = callback;
    }
}
