/*
 * Turns a TVBUS init callback into a READY or FAILED decision, then fires at most one matching
 * callback per transition. inspectTvBusInit classifies the payload. deliverTvBusInit checks the
 * decision against three AtomicBoolean flags that the caller shares across deliveries. released
 * silences everything; failureIssued lets onFailed run once and then mutes waiting and ready;
 * startIssued lets onReady run once.
 */
package com.zennoza.player;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class TvBusInitPolicyKt {
    private static final Integer coercedIntOrNull(JSONObject json, String key) {
        try {
            // org.json's getInt also accepts numeric strings, so "0" gives 0; any other value, or
            // any failure, gives null.
            return json.getInt(key);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Bounds each explicit auth/tvcore initialization callback to one transition. */
    public static final void deliverTvBusInit(
        TvBusInitDecision decision,
        AtomicBoolean released,
        AtomicBoolean startIssued,
        AtomicBoolean failureIssued,
        Function0 onWaiting,
        Function0 onReady,
        Function0 onFailed
    ) {
        if (released.get()) return;
        switch (decision.getState()) {
            case WAITING:
                // onWaiting has no once-flag, so it runs on every WAITING delivery until a failure
                // is issued.
                if (!failureIssued.get()) onWaiting.invoke();
                break;

            case READY:
                // compareAndSet lets only the first READY through even when deliveries race; a
                // FAILED that arrives after READY still fires onFailed.
                if (!failureIssued.get() && startIssued.compareAndSet(false, true)) onReady.invoke();
                break;

            case FAILED:
                if (failureIssued.compareAndSet(false, true)) onFailed.invoke();
                break;

            default:
                break;
        }
    }

    private static final TvBusInitDecision ready(TvBusInitReason reason) {
        return new TvBusInitDecision(TvBusInitState.READY, reason);
    }

    private static final TvBusInitDecision failed(TvBusInitReason reason) {
        return new TvBusInitDecision(TvBusInitState.FAILED, reason);
    }

    /** Classifies a TVBUS init callback payload. */
    public static final TvBusInitDecision inspectTvBusInit(TvBusCallbackInspection inspection) {
        switch (inspection.getPayloadKind()) {
            case ABSENT:
                // A missing payload or an empty one counts as a successful init.
                return ready(TvBusInitReason.NO_PAYLOAD);
            case EMPTY:
                return ready(TvBusInitReason.EMPTY_PAYLOAD);
            case MALFORMED:
                return failed(TvBusInitReason.MALFORMED_PAYLOAD);
            default: {
                JSONObject json = inspection.getJson();
                // Missing keys are checked before any values are parsed, so a payload with neither
                // key reports MISSING_AUTH.
                if (!json.has("auth")) return failed(TvBusInitReason.MISSING_AUTH);
                if (!json.has("tvcore")) return failed(TvBusInitReason.MISSING_TVCORE);
                Integer auth = coercedIntOrNull(json, "auth");
                if (auth == null) return failed(TvBusInitReason.INVALID_AUTH);
                Integer tvcore = coercedIntOrNull(json, "tvcore");
                if (tvcore == null) return failed(TvBusInitReason.INVALID_TVCORE);
                int mkcache;
                if (json.has("mkcache")) {
                    Integer value = coercedIntOrNull(json, "mkcache");
                    if (value == null) return failed(TvBusInitReason.INVALID_MKCACHE);
                    mkcache = value;
                } else {
                    // mkcache is optional and counts as status 0 when absent.
                    mkcache = 0;
                }
                // Negative statuses are checked before positive ones: auth -1 with tvcore 5 gives
                // NATIVE_ERROR, not INVALID_TVCORE. Only all-zero statuses reach INITIALIZED.
                if (auth < 0 || tvcore < 0 || mkcache < 0) return failed(TvBusInitReason.NATIVE_ERROR);
                if (auth > 0) return failed(TvBusInitReason.INVALID_AUTH);
                if (tvcore > 0) return failed(TvBusInitReason.INVALID_TVCORE);
                if (mkcache > 0) return failed(TvBusInitReason.INVALID_MKCACHE);
                return ready(TvBusInitReason.INITIALIZED);
            }
        }
    }

    /** True when the decision is a failure reported by a negative native status. */
    public static final boolean isTerminalNativeFailure(TvBusInitDecision decision) {
        return decision.getState() == TvBusInitState.FAILED && decision.getReason() == TvBusInitReason.NATIVE_ERROR;
    }

    /** True only for an object payload whose address equals a non-blank expected address. */
    public static final boolean tvBusStartMatchesAddress(TvBusCallbackInspection inspection, String expectedAddress) {
        // optString gives "" for a missing address, and the blank check stops that from matching
        // an empty expectation. The kind check runs before getJson.
        return !StringsKt.isBlank(expectedAddress) &&
            inspection.getPayloadKind() == TvBusPayloadKind.OBJECT &&
            Intrinsics.areEqual(inspection.getJson().optString("address"), expectedAddress);
    }
}
