/*
 * Classifies a TVBUS prepared callback and forwards the result to a P2pPlaybackCallback.
 * inspectTvBusPrepared checks native status fields first, then a local playback URL, then whether
 * any destination was offered. deliverTvBusPrepared turns READY into onReady with the URL and
 * FAILED into onError with the caller's message. It ignores WAITING and does nothing after
 * release. Unlike init delivery it keeps no once-flags, so each READY delivery calls onReady
 * again.
 */
package com.zennoza.player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class TvBusPreparedPolicyKt {
    private static final Integer coercedPreparedStatusOrNull(JSONObject json, String key) {
        try {
            return json.getInt(key);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Forwards a prepared decision to the callback unless playback was released. */
    public static final void deliverTvBusPrepared(
        TvBusPreparedDecision decision,
        AtomicBoolean released,
        P2pPlaybackCallback callback,
        String failureMessage
    ) {
        if (released.get()) return;
        switch (decision.getState()) {
            case READY:
                callback.onReady(decision.getLocalUrl());
                break;
            case FAILED:
                callback.onError(failureMessage);
                break;
            default:
                break;
        }
    }

    // Default-argument constructor: mask 4 leaves the local URL at its default.
    private static final TvBusPreparedDecision waiting(TvBusPreparedReason reason) {
        return new TvBusPreparedDecision(TvBusPreparedState.WAITING, reason, "");
    }

    private static final TvBusPreparedDecision failed(TvBusPreparedReason reason) {
        return new TvBusPreparedDecision(TvBusPreparedState.FAILED, reason, "");
    }

    /**
     * Classifies a TVBUS prepared callback payload; it is ready only when it
     * supplies a local playback URL and no native status is negative or non-zero.
     */
    public static final TvBusPreparedDecision inspectTvBusPrepared(TvBusCallbackInspection inspection) {
        switch (inspection.getPayloadKind()) {
            case ABSENT:
                // Absent or empty payloads keep the decision waiting rather than failing, so a
                // later callback can still succeed.
                return waiting(TvBusPreparedReason.NO_PAYLOAD);
            case EMPTY:
                return waiting(TvBusPreparedReason.EMPTY_PAYLOAD);
            case MALFORMED:
                return failed(TvBusPreparedReason.MALFORMED_PAYLOAD);
            default: {
                JSONObject json = inspection.getJson();
                List<Integer> statuses = new ArrayList<>();
                for (String key : new String[]{"errno", "auth", "tvcore", "mkcache"}) {
                    // Only keys that are present are collected; a non-integer value is kept as
                    // null.
                    if (json.has(key)) statuses.add(coercedPreparedStatusOrNull(json, key));
                }
                for (Integer status : statuses) {
                    // Negatives are checked first across all keys: errno 0 with tvcore -2 fails as
                    // NATIVE_ERROR even if auth cannot be parsed.
                    if (status != null && status < 0) return failed(TvBusPreparedReason.NATIVE_ERROR);
                }
                // A present but non-integer status counts as unexpected too.
                for (Integer status : statuses) {
                    // A positive status such as errno 1 only leaves the decision waiting, so it is
                    // not terminal.
                    if (status == null || status > 0) return waiting(TvBusPreparedReason.UNEXPECTED_STATUS);
                }
                // A non-blank URL from the helper wins before the destination scan runs.
                String localUrl = P2pSdkBridgeKt.preparedLocalPlaybackUrl(json, "hls", "url", "http");
                if (!StringsKt.isBlank(localUrl)) {
                    return new TvBusPreparedDecision(
                        TvBusPreparedState.READY,
                        TvBusPreparedReason.LOCAL_DESTINATION,
                        localUrl
                    );
                }
                boolean hasDestination = false;
                for (String key : new String[]{"hls", "url", "http"}) {
                    Object value = json.opt(key);
                    // JSONObject.opt gives null for a missing key. A blank string does not count
                    // as an offered destination, but a number or object does. So {"url":5} with no
                    // usable local URL fails as REJECTED_DESTINATION, while {"hls":" "} keeps
                    // waiting.
                    if (value != null &&
                        value != JSONObject.NULL &&
                        (!(value instanceof String) || !StringsKt.isBlank((CharSequence) value))) {
                        hasDestination = true;
                        break;
                    }
                }
                if (hasDestination) {
                    return failed(TvBusPreparedReason.REJECTED_DESTINATION);
                } else {
                    return waiting(TvBusPreparedReason.NO_DESTINATION);
                }
            }
        }
    }
}
