/*
 * Stand-in for the vendor P2P engine (TVBus): the listener the app installs on TVCore through
 * setTVListener. Each callback carries one JSON text, as playback.md records.
 */
package com.tvbus.engine;

import org.json.JSONException;

public interface TVListener {
    void onInfo(String s) throws JSONException;

    void onInited(String s) throws JSONException;

    void onPrepared(String s) throws JSONException;

    void onQuit(String s) throws JSONException;

    void onStart(String s) throws JSONException;

    void onStop(String s) throws JSONException;
}
