/*
 * Deferred completion step with two uses, chosen by constructor: kind 0 hands a loaded
 * SportsFixture to MainActivity.onSportsFixtureLoaded, and kind 1 a loaded profile item to
 * onProfileItemLoaded. Seven values are packed into the same slots and cast back in run.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.widget.Button;

import java.io.Serializable;

public final class DeferredActionRunnable2 implements Runnable {

    // Selects the MainActivity callback; the Object fields hold different types per kind.
    public final int kind;

    public final long time;

    public final MainActivity activity;

    /**
     * payload is never cast and reaches either handler as a plain Object.
     */
    public final Object payload;

    public final Object ticket;
    public final Object item;
    public final Object button;
    public final String text;

    /**
     * Kind 0: ticket holds the AlertDialog, button the AppSession, item the SportsFixture and
     * payload the Object argument.
     */
    public DeferredActionRunnable2(MainActivity activity, long j, AlertDialog alertDialog, AppSession playerAction, Object obj, String str, SportsFixture sportsFixture) {
        kind = 0;
        this.activity = activity;
        this.time = j;
        this.ticket = alertDialog;
        this.button = playerAction;
        this.payload = obj;
        this.text = str;
        this.item = sportsFixture;
    }

    /**
     * Kind 1: ticket holds the ProfileSelectionTicket, button the Button, item the CatalogItem and
     * payload the Serializable.
     */
    public DeferredActionRunnable2(long j, MainActivity mainActivity, ProfileSelectionTicket profileSelectionTicket, String str, Button itemButton, Serializable serializable, CatalogItem catalogItem) {
        kind = 1;
        this.time = j;
        this.activity = mainActivity;
        this.ticket = profileSelectionTicket;
        this.text = str;
        this.button = itemButton;
        this.payload = serializable;
        this.item = catalogItem;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onSportsFixtureLoaded(activity, time, (AlertDialog) ticket, (AppSession) button, payload, text, (SportsFixture) item);
                return;
            default:
                // Here the time comes before the activity, the reverse of the kind 0 call.
                MainActivity.onProfileItemLoaded(
                        time, activity, (ProfileSelectionTicket) this.ticket,
                        text, (Button) this.button,
                        this.payload, (CatalogItem) this.item
                );
        }
    }
}
