/*
 * Holds back prepared callbacks until start is acknowledged, when the constructor flag requires
 * it. It also records whether a READY prepared result got through, so a native stop is attributed
 * only after that. Every method locks on the gate, so acknowledgement, routing and the stop check
 * all see one consistent state.
 */
package com.zennoza.player;

public final class TvBusPreparedCallbackGate {
    private final boolean requiresStartAck;
    private boolean startAcknowledged;
    private boolean readyDelivered;

    public TvBusPreparedCallbackGate(boolean requiresStartAck) {
        this.requiresStartAck = requiresStartAck;
        // Without the requirement the gate starts open, and nothing ever closes it again.
        startAcknowledged = !requiresStartAck;
    }

    public final synchronized TvBusCallbackInspection acknowledgeStart() {
        startAcknowledged = true;
        return null;
    }

    public final synchronized boolean isStartAcknowledged() {
        return startAcknowledged;
    }

    public final synchronized TvBusPreparedRoute route(TvBusCallbackInspection inspection) {
        // Default-argument constructor: mask 3 leaves every field at its default.
        if (!startAcknowledged) return new TvBusPreparedRoute(null, false);
        // readyDelivered is sticky: a later waiting or failed inspection does not reset it.
        if (TvBusPreparedPolicyKt.inspectTvBusPrepared(inspection).getState() == TvBusPreparedState.READY) {
            readyDelivered = true;
        }
        // Mask 2 sets only the inspection to deliver.
        return new TvBusPreparedRoute(inspection, false);
    }

    public final synchronized boolean shouldAttributeNativeStop() {
        return !requiresStartAck || (startAcknowledged && readyDelivered);
    }
}
