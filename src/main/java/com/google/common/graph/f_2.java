/*
 * Function adapter that forwards apply by kind: 0 calls ImmutableNetwork.a with the network, key
 * and input, and any other value calls ImmutableValueGraph.a.
 */
package com.google.common.graph;

import com.google.common.base.Function;

public final class f_2 implements Function {
    public final int b;
    public final Object d;
    public final Object c;

    public f_2(Object graph, int kind, Object key) {
        this.b = kind;
        this.d = graph;
        this.c = key;
    }

    @Override // com.google.common.base.Function
    public final Object apply(Object input) {
        switch (this.b) {
            case 0:
                return ImmutableNetwork.a((Network) this.d, this.c, input);
            default:
                // Every nonzero kind reaches this branch, so d must then be a ValueGraph or the
                // cast throws ClassCastException.
                return ImmutableValueGraph.a((ValueGraph) this.d, this.c, input);
        }
    }
}
