/*
 * Checked exception that carries a message; a null message fails the parameter check right after
 * the superclass is built.
 */
package com.zennoza.player.painel;

import v1.Checks;

public final class ProfileSyncException extends Exception {
    public ProfileSyncException(String message) {
        super(message);
        Checks.checkNotNullParameter(message, "message");
    }
}
