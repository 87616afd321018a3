/*
 * InvocationHandler for a dynamic proxy. Every method called on the proxy is forwarded with its
 * arguments to the engine's TvCarReflectionEngine.forwardProxyCall, together with the playback
 * callback, the Libtvcar class and the library name.
 */
package com.zennoza.player;

import com.libtvcar.Libtvcar;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.json.JSONException;

public final class LibraryProxyHandler implements InvocationHandler {
    public final TvCarReflectionEngine engine;
    public final P2pPlaybackCallback callback;
    public final String libraryName;

    public LibraryProxyHandler(TvCarReflectionEngine engine, P2pPlaybackCallback callback, String libraryName) {
        this.engine = engine;
        this.callback = callback;
        this.libraryName = libraryName;
    }

    /**
     * Returns whatever the engine's handler returns and lets its JSONException pass to the caller
     * of the proxy.
     */
    public final Object invoke(Object proxy, Method method, Object[] args) throws JSONException {
        return this.engine.forwardProxyCall(this.callback, Libtvcar.class, this.libraryName, proxy, method, args);
    }
}
