/*
 * LoginNetworkException with a fixed message, marking a failed IPv4 login fallback and wrapping
 * its cause, which must be non-null.
 */
package com.zennoza.player;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class LoginIpv4FallbackException extends LoginNetworkException {
    public LoginIpv4FallbackException(IOException cause) {
        super("IPv4 login fallback failed", cause);
        Intrinsics.checkNotNullParameter(cause, "cause");
    }
}
