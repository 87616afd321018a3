/*
 * Stand-in for the vendor P2P engine (TVCar): the listener interface the app implements with a
 * dynamic proxy and hands to Libtvcar.setListener.
 */
package com.libtvcar;

public interface Listener {
    void onInfo(String s);

    void onInited(String s);

    void onPrepared(String s);

    void onQuit(String s);

    void onStart(String s);

    void onStop(String s);
}
