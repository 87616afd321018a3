/*
 * Singleton that creates the listener object handed to TVCore. It always builds a
 * DirectTvBusListener around the callback and checks it against the type that was requested.
 */
package com.zennoza.player;

import kotlin.jvm.internal.Intrinsics;

public final class VendorTvBusListenerFactory {
    public static final VendorTvBusListenerFactory INSTANCE = new VendorTvBusListenerFactory();

    private VendorTvBusListenerFactory() {
    }

    public final Object create(Class<?> listenerType, TvBusListenerCallback callback) {
        Intrinsics.checkNotNullParameter(listenerType, "listenerType");
        Intrinsics.checkNotNullParameter(callback, "callback");
        DirectTvBusListener listener = new DirectTvBusListener(callback);
        // If the requested type is not a supertype of DirectTvBusListener, creation throws
        // IllegalStateException instead of returning an object of the wrong type.
        if (!listenerType.isInstance(listener)) throw new IllegalStateException("TVCore solicitou um listener incompativel".toString());
        return listener;
    }
}
