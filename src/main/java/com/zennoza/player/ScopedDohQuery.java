/*
 * Contract for resolving a host's records of one type through one chosen DoH endpoint, within a
 * timeout.
 */
package com.zennoza.player;

import java.io.IOException;

public interface ScopedDohQuery {
    /** Resolves a name through one specific public DoH endpoint. */
    DohAnswer query(String host, PublicDohEndpoint endpoint, int type, long timeoutMs) throws IOException;
}
