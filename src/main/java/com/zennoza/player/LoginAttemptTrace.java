/*
 * Tracks one login attempt's transport progress to decide how a failure may be reported or
 * retried. connectFailed records the first direct IPv6 connect failure that is a timeout, refused
 * connection or no-route error. The three started methods mark secure-connect, header and body
 * progress, and once any mark is set both checks return false. permitsIpv4Fallback needs the
 * recorded IPv6 failure within four links of the failure's cause chain. permitsNetworkMessage
 * accepts any unknown-host, timeout, connect or no-route exception there. All state is atomic, so
 * different threads can record and query it.
 */
package com.zennoza.player;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

public final class LoginAttemptTrace {
    private final AtomicReference<IOException> failedIpv6Connect = new AtomicReference<>(null);
    private final AtomicBoolean secureConnectStarted = new AtomicBoolean(false);
    private final AtomicBoolean requestHeadersStarted = new AtomicBoolean(false);
    private final AtomicBoolean requestBodyStarted = new AtomicBoolean(false);

    // Records the first direct IPv6 connect failure
    public final void connectFailed(InetSocketAddress address, Proxy proxy, IOException failure) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(proxy, "proxy");
        Intrinsics.checkNotNullParameter(failure, "failure");
        if (proxy.type() == Proxy.Type.DIRECT && (address.getAddress() instanceof Inet6Address) && (failure instanceof SocketTimeoutException 
        || failure instanceof ConnectException || failure instanceof NoRouteToHostException)) {
            AtomicReference<IOException> atomicReference = this.failedIpv6Connect;
            do {
                // Only the first failure is kept: the loop retries while the slot is still null
                // and stops once any failure, from this thread or another, is stored.
                if (atomicReference.compareAndSet(null, failure)) {
                    return;
                }
            } while (atomicReference.get() == null);
        }
    }

    // Looks up to four levels down the cause chain for the recorded IPv6 connect failure
    public final boolean permitsIpv4Fallback(IOException failure) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        // Progress past connecting rules out a fallback regardless of the cause.
        if (this.secureConnectStarted.get() || this.requestHeadersStarted.get() || this.requestBodyStarted.get()) {
            return false;
        }
        IOException ipv6Failure = this.failedIpv6Connect.get();
        if (ipv6Failure == null) {
            return false;
        }
        int depth = 0;
        Object current = failure;
        // Checks the failure itself and up to three cause links below it.
        while (depth < 4) {
            // Comparison is by identity, so only the recorded object matches. Example: a wrapper
            // whose cause is that IPv6 timeout matches at depth 1.
            if (current == ipv6Failure) {
                return true;
            }
            // A null cause ends matching, but the loop still runs to depth 4 without further
            // effect.
            if (current != null) {
                current = ((Throwable) current).getCause();
            }
            depth++;
        }
        return false;
    }

    public final boolean permitsNetworkMessage(IOException failure) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        if (this.secureConnectStarted.get() || this.requestHeadersStarted.get() || this.requestBodyStarted.get()) {
            return false;
        }
        int depth = 0;
        Object current = failure;
        // Example: an IOException whose cause is an UnknownHostException returns true at depth 1.
        while (depth < 4 && current != null) {
            if (current instanceof UnknownHostException || (current instanceof java.net.SocketTimeoutException) || (current instanceof ConnectException)
                    || (current instanceof java.net.NoRouteToHostException)) {
                return true;
            }
            current = ((Throwable) current).getCause();
            depth++;
        }
        return false;
    }

    public final void requestBodyStarted() {
        this.requestBodyStarted.set(true);
    }

    public final void requestHeadersStarted() {
        this.requestHeadersStarted.set(true);
    }

    public final void secureConnectStarted() {
        this.secureConnectStarted.set(true);
    }
}
