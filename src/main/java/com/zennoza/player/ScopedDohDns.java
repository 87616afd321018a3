/*
 * Adapts a DNS-over-HTTPS transport and a login cancellation token to the ScopedDohQuery interface
 * by passing every query straight to ScopedHttpTransportKt.queryScopedDoh.
 */
package com.zennoza.player;

import java.io.IOException;

import u1.DohTransport;

public final class ScopedDohDns implements ScopedDohQuery {
    public final LoginDnsCancellation cancellation;
    public final u1.DohTransportHandle transport;

    public ScopedDohDns(LoginDnsCancellation cancellation, DohTransport transport) {
        this.cancellation = cancellation;
        this.transport = transport;
    }

    @Override
    public final DohAnswer query(String host, PublicDohEndpoint endpoint, int timeoutMs, long hostResolutionBudgetMs) throws IOException {
        return ScopedHttpTransportKt.queryScopedDoh(this.cancellation, this.transport, host, endpoint, timeoutMs, hostResolutionBudgetMs);
    }
}
