/*
 * Adapts a DNS-over-HTTPS transport and a login cancellation token to the ScopedDohQuery interface
 * by passing every query straight to HttpsScopedDohQuery.
 */
package com.zennoza.player;

import java.io.IOException;

import okhttp3.OkHttpClient;

public final class ScopedDohDns implements ScopedDohQuery {
    public final LoginDnsCancellation cancellation;
    public final OkHttpClient transport;

    public ScopedDohDns(LoginDnsCancellation cancellation, OkHttpClient transport) {
        this.cancellation = cancellation;
        this.transport = transport;
    }

    @Override
    public final DohAnswer query(String host, PublicDohEndpoint endpoint, int timeoutMs, long hostResolutionBudgetMs) throws IOException {
        return new HttpsScopedDohQuery(this.cancellation, this.transport).query(host, endpoint, timeoutMs, hostResolutionBudgetMs);
    }
}
