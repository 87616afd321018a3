/*
 * Selects legacy or platform TLS for scoped HTTP connections.
 */
package com.zennoza.player;

public enum ScopedHttpTransportMode {
    LEGACY_TLS,
    PLATFORM_TLS
}
