/*
 * Receives a TVBUS callback as a method name plus raw parameters, and may throw JSONException.
 */
package com.zennoza.player;

import org.json.JSONException;

public interface TvBusListenerCallback {
    void onCallback(String method, Object[] params) throws JSONException;
}
