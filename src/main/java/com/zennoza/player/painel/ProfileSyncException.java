/*
 * Checked exception that carries a message; a null message fails the parameter check right after
 * the superclass is built.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileSyncException extends Exception {
    public ProfileSyncException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
