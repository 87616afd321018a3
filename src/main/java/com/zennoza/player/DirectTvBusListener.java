/*
 * Adapts TVListener engine events to a single TvBusListenerCallback. Each of the six events calls
 * onCallback with that listener method's own name and a one-element array holding the engine's
 * message. Any JSONException raised by the callback propagates out of the listener method to the
 * engine.
 */
package com.zennoza.player;

import com.tvbus.engine.TVListener;

import org.json.JSONException;

import kotlin.jvm.internal.Intrinsics;

public final class DirectTvBusListener implements TVListener {
    private final TvBusListenerCallback callback;

    public DirectTvBusListener(TvBusListenerCallback callback) {
        // The callback is rejected at construction when null, so emit never needs its own check.
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
    }

    /**
     * The event string is the literal method name, so code switching on it must match these exact
     * spellings.
     */
    private final void emit(String event, String payload) throws JSONException {
        // The message is passed unchanged; a null message becomes an array holding one null
        // element.
        this.callback.onCallback(event, new String[] {payload});
    }

    @Override // com.tvbus.engine.TVListener
    public void onInfo(String message) throws JSONException {
        emit("onInfo", message);
    }

    @Override // com.tvbus.engine.TVListener
    public void onInited(String message) throws JSONException {
        emit("onInited", message);
    }

    @Override // com.tvbus.engine.TVListener
    public void onPrepared(String message) throws JSONException {
        emit("onPrepared", message);
    }

    @Override // com.tvbus.engine.TVListener
    public void onQuit(String message) throws JSONException {
        emit("onQuit", message);
    }

    @Override // com.tvbus.engine.TVListener
    public void onStart(String message) throws JSONException {
        emit("onStart", message);
    }

    @Override // com.tvbus.engine.TVListener
    public void onStop(String message) throws JSONException {
        emit("onStop", message);
    }
}
