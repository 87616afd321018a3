/*
 * Returns the install id: a stored id is reused if validTrialInstallId accepts it, and otherwise a
 * random UUID is created and saved. The lock on AutomaticTrialDialog.class makes the read, check
 * and write one step within the process, so concurrent callers cannot store different ids.
 */
package com.zennoza.player.painel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class AutomaticTrialDialogKt {
    public static final String automaticTrialInstallId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("automatic_trial_install", 0);
        synchronized (AutomaticTrialDialog.class) {
            String stored = sharedPreferences.getString("id", null);
            if (stored != null && AutomaticTrialApiClientKt.validTrialInstallId(stored)) {
                return stored;
            }
            String installId = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(installId, "randomUUID().toString()");
            // commit() writes synchronously and reports failure, so an id that was not saved is
            // never returned.
            if (!sharedPreferences.edit().putString("id", installId).commit()) {
                throw new IllegalStateException("Nao foi possivel preparar o teste.".toString());
            }
            return installId;
        }
    }
}
