/*
 * Two login address modes: every address family, or IPv4 only.
 */
package com.zennoza.player;

public enum LoginAddressPolicy {
    ALL,
    IPV4_ONLY
}
