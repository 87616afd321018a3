/*
 * Static wrappers around single Android framework calls. They build the three high-importance
 * notification channels and the notification and typeface builders, and they adjust views: WebView
 * safe browsing, focus highlights, autofill and a tooltip. Every call used here exists only from
 * Android 8.0 (API 26), so callers must avoid these methods on older devices.
 */
package com.zennoza.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.FileDescriptor;

public abstract class NotificationAndWebViewHelper {
    /**
     * Channel IDs are fixed strings, and a notification must be built with the same ID to land in
     * the channel. IMPORTANCE_HIGH lets these notifications appear as heads-up alerts.
     */
    public static NotificationChannel createGameReminderChannel() { return new NotificationChannel("game_reminders", "Lembretes de jogos", NotificationManager.IMPORTANCE_HIGH); }
    public static NotificationChannel createFavoriteTeamChannel() { return new NotificationChannel("favorite_team_games", "Jogos dos meus times", NotificationManager.IMPORTANCE_HIGH); }
    public static NotificationChannel createAccountExpirationChannel() { return new NotificationChannel("account_expiration", "Vencimento da assinatura", NotificationManager.IMPORTANCE_HIGH); }

    public static void doNothing() {}

    /**
     * id is the ID of the channel the notification will be posted to.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String id) { return new Notification.Builder(context, id); }

    public static Typeface.Builder createTypefaceBuilder(FileDescriptor descriptor) { return new Typeface.Builder(descriptor); }

    public static void noOp() {}

    public static void enableSafeBrowsing(final WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    public static void disableFocusHighlight(final WebView view) {
        view.setDefaultFocusHighlightEnabled(false);
    }

    public static void disableButtonFocusHighlight(final Button button) {
        button.setDefaultFocusHighlightEnabled(false);
    }

    /** Marks the field as excluded from autofill. */
    public static void disableAutofill(final EditText editText) {
        editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    public static void setCloseTooltip(final ImageButton button) {
        // The tooltip is a fixed close label, shown on long press or hover.
        button.setTooltipText("Fechar");
    }

    public static void disableLayoutFocusHighlight(final LinearLayout layout) {
        layout.setDefaultFocusHighlightEnabled(false);
    }
}
