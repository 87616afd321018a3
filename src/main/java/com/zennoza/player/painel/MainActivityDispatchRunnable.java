/*
 * Bundles up to four arguments and an integer kind, then in run calls the matching handler on
 * MainActivity, one of its generated inner classes, AutomaticTrialDialog or
 * LiveChannelPreviewView. Fields are untyped, and each switch branch casts them back to the types
 * that handler needs. As a result, what session, selection, activity and extra hold depends on
 * kind rather than on the field names. The typed constructors fix kind for their cases, while the
 * generic ones trust the caller to pair kind with correctly typed arguments; a mismatch surfaces
 * only as a ClassCastException when run executes.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.concurrent.Executor;

public final class MainActivityDispatchRunnable implements Runnable {
    public final int kind;

    public final Object session;

    public final Object selection;

    public final Object activity;

    public final Object extra;

    /**
     * Fixes kind at 1. The View goes into session and the LinearLayout into selection, which is
     * where the focus restore branch casts them from.
     */
    public MainActivityDispatchRunnable(String extra, View session, MainActivity activity,
            LinearLayout selection) {
        this.kind = 1;
        this.extra = extra;
        this.session = session;
        this.activity = activity;
        this.selection = selection;
    }

    /**
     * Fixes kind at 10. The branch passes extra before selection to openSearchQuery, so the
     * argument order here matters.
     */
    public MainActivityDispatchRunnable(MainActivity activity, AppSession session, String extra,
            String selection) {
        this.kind = 10;
        this.activity = activity;
        this.session = session;
        this.extra = extra;
        this.selection = selection;
    }

    /**
     * Fixes kind at 15 and stores the search scope in session and the AppSession in selection,
     * matching openSearchSuggestion's parameter order.
     */
    public MainActivityDispatchRunnable(SearchSuggestionScope session,
            AppSession selection, CatalogItem extra, MainActivity activity) {
        this.kind = 15;
        this.session = session;
        this.selection = selection;
        this.extra = extra;
        this.activity = activity;
    }

    /**
     * Generic constructor taking the activity first. Used for kinds whose branch reads activity as
     * the MainActivity and the other three fields in the order that handler expects.
     */
    public MainActivityDispatchRunnable(MainActivity activity,
            Object session, Object selection,
            Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.selection = selection;
        this.extra = extra;
    }

    /**
     * Same fields as the generic form, typed for callers that hold a session and a commercial
     * selection, as the renewal and account panel branches cast them.
     */
    public MainActivityDispatchRunnable(
            AppSession session, CommercialUiSelection selection, MainActivity activity, Object extra, int kind) {
        this.kind = kind;
        this.session = session;
        this.selection = selection;
        this.activity = activity;
        this.extra = extra;
    }

    /**
     * Untyped form with session before activity. Kinds 3 to 5 use it, where activity holds an
     * arbitrary object or, for kind 5, a CatalogItem rather than a MainActivity.
     */
    public MainActivityDispatchRunnable(Object session, Object activity, Object selection,
            Object extra, int kind) {
        this.kind = kind;
        this.session = session;
        this.activity = activity;
        this.selection = selection;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Each case reinterprets the same four fields. Kind 6 reads session as an Exception, kind
        // 7 reads it as an AlertDialog, and kind 8 as an AppSession. Kinds 3 and 4 pass activity
        // through uncast. Kind 22 and any unlisted value reach the trending failure handler.
        switch (kind) {
            case 0 -> LiveBodyRenderer.Companion.restoreFocus(
                    (FrameLayout) session, (MainActivity) activity, (GroupHome) selection, (String) extra);
            case 1 -> MainActivity$createPlayerChannelList$7.restoreFocus(
                    (String) extra, (View) session, (MainActivity) activity, (LinearLayout) selection);
            case 2 -> MainActivity$editFavoriteTeams$1.reportFavoriteTeamsSaveFailure(
                    (MainActivity) activity, (Exception) session,
                    (ProfileSelectionTicket) selection, (String) extra);
            case 3 -> AutomaticTrialDialog.onRequestWork(
                    (AutomaticTrialDialog) session, activity,
                    (Function0) selection, (Function1) extra);
            case 4 -> AutomaticTrialDialog.onRequestResult(
                    (AutomaticTrialDialog) session, activity,
                    selection, (Function1) extra);
            case 5 -> LiveChannelPreviewView.bindOnMainLater(
                    (LiveChannelPreviewView) session, (CatalogItem) activity,
                    (Executor) selection, (Function0) extra);
            case 6 -> MainActivity.manualCatalogSyncFailed(
                    (MainActivity) activity, (Exception) session,
                    (ManualCatalogSyncSelection) selection, (CommercialUiSelection) extra);
            case 7 -> MainActivity.handleCatalogUploadResult(
                    (AlertDialog) session, (MainActivity) activity, (AppSession) selection, extra);
            case 8 -> MainActivity.onCatalogHomeLoadFailed(
                    (MainActivity) activity, (AppSession) session,
                    (CatalogException) selection, (CatalogHomeRequestSelection) extra);
            case 9 -> MainActivity.onCategorySelectFailed(
                    (MainActivity) activity, (AppSession) session,
                    (Exception) selection, (CatalogHomeRequestSelection) extra);
            case 10 -> MainActivity.openSearchQuery(
                    (MainActivity) activity, (AppSession) session,
                    (String) extra, (String) selection);
            case 11 -> MainActivity.loadSearchSuggestions(
                    (MainActivity) activity, (SearchSuggestionTicket) session,
                    (SearchSuggestionScope) selection, (AppSession) extra);
            case 12 -> MainActivity.runRenewalDisplayRefresh(
                    (AppSession) session, (CommercialUiSelection) selection,
                    (MainActivity) activity, (RenewalDisplayRefreshTicket) extra);
            case 13 -> MainActivity.loadProfileLibraryHome(
                    (MainActivity) activity, (ProfileLibraryReadOwner) session,
                    (ProfileLibraryHomeCacheScope) selection, (AppSession) extra);
            case 14 -> MainActivity.confirmRecordedProgramsSelection(
                    (AlertDialog) session, (MainActivity) activity,
                    (AppSession) selection, (RecordedProgramsSelection) extra);
            case 15 -> MainActivity.openSearchSuggestion(
                    (SearchSuggestionScope) session, (AppSession) selection,
                    (CatalogItem) extra, (MainActivity) activity);
            case 16 -> MainActivity.refreshDisplayedRenewal2(
                    (MainActivity) activity, (RenewalDisplayRefreshTicket) session,
                    (CommercialUiSelection) selection, (RenewalDiscovery) extra);
            case 17 -> MainActivity.saveProfileSelection(
                    (MainActivity) activity, (ProfileSelectionTicket) session,
                    (AppProfile) selection, (AppSession) extra);
            case 18 -> MainActivity.showAccountInformationPanel(
                    (AppSession) session, (CommercialUiSelection) selection,
                    (MainActivity) activity, (AlertDialog) extra);
            case 19 -> MainActivity.applyProfileFavorites(
                    (MainActivity) activity, (ProfileSelectionTicket) session,
                    (List) selection, (AppSession) extra);
            case 20 -> MainActivity.beginProfileSelectionFailure(
                    (MainActivity) activity, (ProfileSelectionTicket) session,
                    (ProfileApiException) selection, (AppSession) extra);
            case 21 -> MainActivity.onProfileSelectionFailed(
                    (MainActivity) activity, (ProfileSelectionTicket) session,
                    (Exception) selection, (AppSession) extra);
            default -> MainActivity.loadTrendingFailure(
                    (MainActivity) activity, (SearchSuggestionScope) session,
                    (SearchSuggestionTicket) selection, (Exception) extra);
        }
    }
}
