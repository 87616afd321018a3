/*
 * Runnable dispatching on kind: 0 calls AggregateFuture.b with the future and an immutable
 * collection, and any other value calls Callables.b with a supplier and a runnable.
 */
package com.google.common.util.concurrent;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableCollection;

public final class c_2 implements Runnable {
    public final int b;
    public final Object c;
    public final Object d;

    public c_2(Object target, int kind, Object argument) {
        this.b = kind;
        this.c = target;
        this.d = argument;
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 0:
                AggregateFuture.b((AggregateFuture) this.c, (ImmutableCollection) this.d);
                break;
            // Any nonzero kind takes this branch, so c and d must then hold a Supplier and a
            // Runnable, or run throws ClassCastException.
            default:
                Callables.b((Supplier) this.c, (Runnable) this.d);
                break;
        }
    }
}
