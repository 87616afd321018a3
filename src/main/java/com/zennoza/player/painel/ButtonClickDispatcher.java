/*
 * Forwards a button click to one of two static MainActivity handlers: kind 0 runs the trial login
 * click and any other kind the renewal offer click. The two constructors pack eight values into
 * the same generic slots, and onClick casts them back by kind before passing them on with the
 * clicked view.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ButtonClickDispatcher implements View.OnClickListener {

    // Selects the MainActivity callback; the Object fields hold different types per kind.
    public final int kind;

    public final Object primary;
    public final Object secondary;
    public final MainActivity activity;
    public final Object tertiary;

    /**
     * Typed KeyEvent.Callback because both values stored here, a TextView for kind 0 and an
     * AlertDialog for kind 1, implement that interface.
     */
    public final KeyEvent.Callback label;
    public final Object container;
    public final Object recovery;
    public final Object checkbox;

    /**
     * Kind 0: primary is the button, secondary and tertiary the two SearchEditText fields, label
     * the TextView, container the LinearLayout, recovery the trial login recovery and checkbox the
     * CheckBox.
     */
    public ButtonClickDispatcher(Button button, MainActivity.SearchEditText searchEditText, MainActivity.SearchEditText otherEditText, TextView textView, LinearLayout linearLayout, MainActivity activity, AutomaticTrialLoginRecovery trialLoginRecovery, CheckBox checkBox) {
        kind = 0;
        this.primary = button;
        this.secondary = searchEditText;
        this.tertiary = otherEditText;
        this.label = textView;
        this.container = linearLayout;
        this.activity = activity;
        this.recovery = trialLoginRecovery;
        this.checkbox = checkBox;
    }

    /**
     * Kind 1: primary holds the selection, secondary the discovery, tertiary the offer, label the
     * dialog, container the session, recovery the String and checkbox the checkout.
     */
    public ButtonClickDispatcher(MainActivity mainActivity, CommercialUiSelection commercialUiSelection, RenewalDiscovery renewalDiscovery, RenewalOffer renewalOffer, AlertDialog alertDialog, AppSession session, String str, RenewalCheckout renewalCheckout) {
        kind = 1;
        this.activity = mainActivity;
        this.primary = commercialUiSelection;
        this.secondary = renewalDiscovery;
        this.tertiary = renewalOffer;
        this.label = alertDialog;
        this.container = session;
        this.recovery = str;
        this.checkbox = renewalCheckout;
    }

    @Override
    public final void onClick(View view) {
        // Every kind except 0 takes the renewal path and its casts.
        switch (kind) {
            case 0:
                MainActivity.onTrialLoginClick((Button) primary, (MainActivity.SearchEditText) secondary, (MainActivity.SearchEditText) tertiary, (TextView) label, (LinearLayout) container, activity, (AutomaticTrialLoginRecovery) recovery, (CheckBox) checkbox, view);
                return;
            default:
                MainActivity.onRenewalOfferClick(activity, (CommercialUiSelection) primary, (RenewalDiscovery) secondary, (RenewalOffer) tertiary, (AlertDialog) label, (AppSession) container, (String) recovery, (RenewalCheckout) checkbox, view);
        }
    }
}
