/*
 * Decides whether a login failure came from the network by looking for an IOException or a
 * TimeoutException in its cause chain.
 */
package com.zennoza.player.painel;

import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.TimeoutException;

public final class AutomaticTrialLoginRecoveryKt {
    public static final boolean automaticTrialLoginTransportFailure(Throwable failure) {
        HashSet<Throwable> seen = new HashSet<>();
        Throwable current = failure;
        // Walks up to 8 causes and stops on a cycle.
        for (int i = 0; i < 8 && current != null && seen.add(current); i++) {
            // Subclasses also match, so a wrapped SocketTimeoutException gives true; a match
            // beyond the eighth link is not found.
            if ((current instanceof IOException) || (current instanceof TimeoutException)) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }
}
