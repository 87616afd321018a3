/*
 * Public DNS-over-HTTPS services, each with its fixed query URL.
 */
package com.zennoza.player;

public enum PublicDohEndpoint {
    CLOUDFLARE("https://cloudflare-dns.com/dns-query"),
    GOOGLE("https://dns.google/resolve");

    /**
     * Full HTTPS query URL for this service.
     */
    private final String address;

    PublicDohEndpoint(String address) {
        this.address = address;
    }

    public final String getAddress() {
        return this.address;
    }
}
