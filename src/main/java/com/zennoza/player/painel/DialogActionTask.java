/*
 * Deferred task that holds up to five arguments in untyped fields and, when run, casts them back
 * and passes them to one of seventeen static handlers picked by action. Six constructors differ
 * only in parameter order and types, and each writes into the same fields. So the constructor a
 * caller picks, together with the action number, decides which field holds which object. Each case
 * in run must read every field as the type its constructor stored there, or the cast throws
 * ClassCastException.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import androidx.media3.ui.PlayerView;
import kotlin.jvm.functions.Function1;



import java.util.Set;

public final class DialogActionTask implements Runnable {
    /**
     * Selects the handler in run: 0 to 15 each have their own case, and every other value,
     * including negatives, reaches applyProfileSelection.
     */
    public final int action;
    public final Object dialog;
    public final MainActivity activity;
    public final Object selection;
    public final Object extra;
    public final Object payload;

    /**
     * Generic form: the caller supplies the action and must pass each argument as the type that
     * action's case later casts its field to.
     */
    public DialogActionTask(MainActivity activity, Object selection, Object dialog, Object extra, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.selection = selection;
        this.dialog = dialog;
        this.extra = extra;
        this.payload = payload;
    }

    public DialogActionTask(MainActivity activity, Object selection, Object extra, Object payload, AlertDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.selection = selection;
        this.extra = extra;
        this.payload = payload;
        this.dialog = dialog;
    }

    public DialogActionTask(Object selection, MainActivity activity, Object dialog, Object extra, Object payload, int action) {
        this.action = action;
        this.selection = selection;
        this.activity = activity;
        this.dialog = dialog;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Typed form for the diagnostics cases 4 and 5, which read extra as the TextView, dialog as
     * the AlertDialog and payload as the Function0. selection stays untyped because case 4
     * reads it as a String and case 5 reads it as an AppSession.
     */
    public DialogActionTask(MainActivity activity, Object selection, TextView extra, AlertDialog dialog, Function0 payload, int action) {
        this.action = action;
        this.activity = activity;
        this.selection = selection;
        this.extra = extra;
        this.dialog = dialog;
        this.payload = payload;
    }

    /**
     * Typed form matching cases 3 and 6, which read dialog as AlertDialog, selection as
     * CommercialUiSelection and payload as RenewalCheckout. extra is cast to Function1 in case
     * 3 and to AppSession in case 6.
     */
    public DialogActionTask(AlertDialog alertDialog, MainActivity activity, CommercialUiSelection selection, Object extra, RenewalCheckout payload, int action) {
        this.action = action;
        this.dialog = alertDialog;
        this.activity = activity;
        this.selection = selection;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Fixes action at 12 and shifts its arguments, putting the session into selection and the
     * CommercialUiSelection into extra. Case 12 reads them back from those fields, so
     * confirmCommercialSelection receives them in this constructor's parameter order.
     */
    public DialogActionTask(AppSession appSession, CommercialUiSelection selection, MainActivity activity, String payload, AlertDialog alertDialog) {
        this.action = 12;
        this.selection = appSession;
        this.extra = selection;
        this.activity = activity;
        this.payload = payload;
        this.dialog = alertDialog;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.promptCreateProfileFailure(this.activity, (ProfileSelectionTicket) this.selection, (AlertDialog) this.dialog, (MainActivity.SearchEditText) this.extra, (Exception) this.payload);
                break;
            case 1:
                // Hands off to a handler outside MainActivity; selection is read as the
                // Function0 and dialog, despite its name, as a String.
                MainActivity$scheduleSearch$2$1.deliverSearchResults((Function0) this.selection, this.activity, (String) this.dialog, (CatalogSearchResult) this.extra, (Set) this.payload);
                break;
            case 2:
                MainActivity.refreshHomePresentationEntry(this.activity, (View) this.selection, (AppSession) this.dialog, (HomePresentationScope) this.extra, (HomePresentationState) this.payload);
                break;
            case 3:
                MainActivity.applyVerifiedRenewal((AlertDialog) this.dialog, this.activity, (CommercialUiSelection) this.selection, (Function1) this.extra, (RenewalCheckout) this.payload);
                break;
            case 4:
                MainActivity.onPreLoginDiagnosticsSubmitted(this.activity, (String) this.selection, (TextView) this.extra, (AlertDialog) this.dialog, (Function0) this.payload);
                break;
            case 5:
                MainActivity.onDiagnosticsSubmitted(this.activity, (AppSession) this.selection, (TextView) this.extra, (AlertDialog) this.dialog, (Function0) this.payload);
                break;
            case 6:
                MainActivity.runRenewalCheckout((AlertDialog) this.dialog, this.activity, (CommercialUiSelection) this.selection, (AppSession) this.extra, (RenewalCheckout) this.payload);
                break;
            case 7:
                // Here dialog and extra both hold Buttons, so for this action the field names say
                // nothing about what the fields contain.
                MainActivity.bindPlaybackControls(this.activity, (MainActivity.ActivePlayback) this.selection, (Button) this.dialog, (Button) this.extra, (PlayerView) this.payload);
                break;
            case 8:
                MainActivity.showCatalogItemDetail((View) this.selection, this.activity, (FrameLayout) this.dialog, (AppSession) this.extra, (CatalogItem) this.payload);
                break;
            case 9:
                MainActivity.applyRenewalDiscovery(this.activity, (CommercialUiSelection) this.selection, (RenewalHeaderReadTicket) this.dialog, (RenewalDiscovery) this.extra, (AppSession) this.payload);
                break;
            case 10:
                MainActivity.runAccountExpirationRefresh(this.activity, (CommercialUiSelection) this.selection, (RenewalHeaderReadTicket) this.dialog, (AppSession) this.extra, (Exception) this.payload);
                break;
            case 11:
                MainActivity.synchronizeApp2(this.activity, (CommercialUiSelection) this.selection, (AppProfile) this.dialog, (ManualCatalogSyncSelection) this.extra, (AppSession) this.payload);
                break;
            case 12:
                MainActivity.confirmCommercialSelection((AppSession) this.selection, (CommercialUiSelection) this.extra, this.activity, (String) this.payload, (AlertDialog) this.dialog);
                break;
            case 13:
                // No constructor is typed for case 13, so callers use a generic one and must place
                // the String in extra and the GameReminder in payload.
                MainActivity.applyGameReminderChannels(this.activity, (AppSession) this.selection, (String) this.extra, (GameReminder) this.payload, (AlertDialog) this.dialog);
                break;
            case 14:
                MainActivity.loadContinueWatchingResult(this.activity, (AppSession) this.selection, (AppProfile) this.dialog, (ContinueWatchingTicket) this.extra, (ContinueWatchingResult) this.payload);
                break;
            case 15:
                MainActivity.runTrendingLoad(this.activity, (SearchSuggestionScope) this.selection, (SearchSuggestionTicket) this.dialog, (SearchSuggestionResult) this.extra, (AppSession) this.payload);
                break;
            // Default branch: any action outside 0 to 15 arrives here rather than being rejected,
            // and the fields are then cast as this handler expects.
            default:
                MainActivity.applyProfileSelection(this.activity, (ProfileSelectionTicket) this.selection, (AppSession) this.extra, (AppProfile) this.payload, (AlertDialog) this.dialog);
                break;
        }
    }
}
