/*
 * Captures the trial signup form's widgets, availability loader, login recovery and mode, and on
 * click forwards all of them plus the clicked view to MainActivity.showLogin2.
 */
package com.zennoza.player.painel;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TrialSignupClickListener implements View.OnClickListener {
    public final Button button;
    public final MainActivity activity;
    public final LinearLayout container;
    public final AutomaticTrialAvailabilityLoader loader;
    public final TextView label;
    /**
     * mode is passed through unchanged; this class never reads it.
     */
    public final int mode;
    public final AutomaticTrialLoginRecovery recovery;
    public final MainActivity.SearchEditText emailField;
    public final MainActivity.SearchEditText passwordField;
    public final CheckBox checkbox;

    /**
     * Fields are final and hold references to the widgets, not their contents, so the handler sees
     * the current state at click time, e.g. what the user has typed into the two SearchEditText
     * fields by then.
     */
    public TrialSignupClickListener(Button button, MainActivity activity, LinearLayout container, AutomaticTrialAvailabilityLoader loader, TextView label, int mode, AutomaticTrialLoginRecovery trialLoginRecovery, MainActivity.SearchEditText email, MainActivity.SearchEditText password, CheckBox checkBox) {
        this.button = button;
        this.activity = activity;
        this.container = container;
        this.loader = loader;
        this.label = label;
        this.mode = mode;
        this.recovery = trialLoginRecovery;
        this.emailField = email;
        this.passwordField = password;
        this.checkbox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.showLogin2(button, activity, container, loader, label, mode, recovery, emailField, passwordField, checkbox, view);
    }
}
