/*
 * Outcomes of a hero trailer batch request: eligibility and snapshot checks, session and gateway
 * availability, request, transport, HTTP and response failures, and finally empty or ready, each
 * with a lowercase label.
 */
package com.zennoza.player.painel;

public enum HeroTrailerBatchStatus {
    INELIGIBLE("ineligible"),
    SNAPSHOT_STALE("snapshot_stale"),
    SESSION_UNAVAILABLE("session_unavailable"),
    GATEWAY_UNAVAILABLE("gateway_unavailable"),
    REQUEST_INVALID("request_invalid"),
    REQUESTED("requested"),
    TRANSPORT_FAILED("transport_failed"),
    HTTP_REJECTED("http_rejected"),
    RESPONSE_INVALID("response_invalid"),
    EMPTY("empty"),
    READY("ready");
    
    private final String label;

    private HeroTrailerBatchStatus(String str) {
        this.label = str;
    }

    public final String getLabel() {
        return this.label;
    }
}
