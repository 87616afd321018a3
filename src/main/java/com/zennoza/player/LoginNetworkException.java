/*
 * IOException for login network failures that requires both a message and a cause; both are
 * checked for null after super runs.
 */
package com.zennoza.player;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public class LoginNetworkException extends IOException {
    public LoginNetworkException(String message, IOException cause) {
        super(message, cause);
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(cause, "cause");
    }
}
