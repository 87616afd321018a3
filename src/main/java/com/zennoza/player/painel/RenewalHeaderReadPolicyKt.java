/*
 * Helpers for the renewal header. One maps the three-state trial flag to an action label, a
 * Portuguese title and whether the trial state is known. The other classifies a failure as
 * retryable, which RenewalHeaderReadPolicy.completed consults before scheduling a retry.
 */
package com.zennoza.player.painel;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

public final class RenewalHeaderReadPolicyKt {
    public static final RenewalHeaderPresentation renewalHeaderPresentation(Boolean trialAvailable) {
        String title;
        String string = RenewalSelectionPolicyKt.renewalActionLabel(trialAvailable);
        if (Intrinsics.areEqual(trialAvailable, Boolean.TRUE)) {
            title = "Assinar: ativar sua conta de teste";
        } else if (Intrinsics.areEqual(trialAvailable, Boolean.FALSE)) {
            title = "Renovar assinatura";
        } else {
            // Any non-null Boolean equals TRUE or FALSE, so this throw is only an exhaustiveness
            // guard.
            if (trialAvailable != null) {
                throw new NoWhenBranchMatchedException();
            }
            title = "Verificar assinatura";
        }
        // The last argument is true whenever the trial state is known.
        return new RenewalHeaderPresentation(string, title, trialAvailable != null);
    }

    static final boolean retryableHeaderFailure(SafeCommercialFailure failure) {
        String string = failure != null ? failure.getType() : null;
        if (string == null) {
            return false;
        }
        switch (string) {
            case "network":
            case "timeout": {
                // Network and timeout failures are retried only when they carry no code.
                return failure.getCode() == null;
            }
            case "http":
            case "catalog": {
                // Only server-side (5xx) status codes are retried.
                String code = failure.getCode();
                // "503" parses to 503 and is retried, while "404" or a non-numeric code such as
                // "abc" is not.
                Number status = code != null ? StringsKt.toIntOrNull(code) : null;
                if (status == null) return false;
                int n = status.intValue();
                return 500 <= n && n < 600;
            }
        }
        // Every other failure type, including unknown ones, is not retried.
        return false;
    }
}
