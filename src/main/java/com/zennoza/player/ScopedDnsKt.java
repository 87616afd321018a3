/*
 * Validates hostnames and HTTPS origins. scopedDnsHostname lowercases a name under Locale.ROOT and
 * returns it, or returns null if it is rejected. scopedHttpsOrigin runs a URI's host through that
 * check to build a host:port key for an https URI.
 */
package com.zennoza.player;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;

public final class ScopedDnsKt {
    public static final String P2PLAY_GATEWAY_HOST = "player-gateway.example";

    /** Canonicalizes a name only when it is a safe ASCII DNS hostname. */
    public static final String scopedDnsHostname(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        Locale locale = Locale.ROOT;
        String hostname = value.toLowerCase(locale);
        // Allows 3 to 253 characters, no trailing dot and at least one dot, so "intranet" and
        // "example.com." both give null.
        if (hostname.length() < 3 || hostname.length() >= 254 || hostname.endsWith(".") || !StringsKt.contains(hostname, '.', false)) return null;
        // The name must contain at least one lowercase letter.
        boolean hasLetter = false;
        for (char character : hostname.toCharArray()) {
            if ('a' <= character && character < '{') {
                hasLetter = true;
                break;
            }
        }
        if (!hasLetter) return null;
        invalid_label: {
            for (String label : (List<String>) StringsKt.split(hostname, new char[]{'.'}, false, 0)) {
                // Each label needs 1 to 63 characters and no hyphen at either end; the empty label
                // in "a..com" breaks out to the final null.
                if (label.length() < 1 || label.length() >= 64 || StringsKt.first(label) == '-' || StringsKt.last(label) == '-') break invalid_label;
                for (char character : label.toCharArray()) {
                    boolean valid = ('a' <= character && character < '{') ||
                        ('0' <= character && character < ':') || character == '-';
                    if (valid) continue;
                    break invalid_label;
                }
            }
            // This is reached only when every label has passed; a last label such as "local" in
            // "printer.local" still ends in null.
            if (!SetsKt.setOf(new String[]{"localhost", "local", "internal", "lan", "home", "onion"})
                .contains(StringsKt.substringAfterLast(hostname, '.', hostname))) {
                return hostname;
            }
        }
        return null;
    }

    /** Derives "host:port" from an HTTPS URI with a scoped hostname, or null. */
    static final String scopedHttpsOrigin(String origin) {
        try {
            URI uri = new URI(origin);
            String host = uri.getHost() != null ? scopedDnsHostname(uri.getHost()) : null;
            if (!StringsKt.equals(uri.getScheme(), "https", false) || host == null || uri.getRawUserInfo() != null ||
                uri.getRawFragment() != null || uri.getPort() < -1 || uri.getPort() >= 65536 || uri.getPort() == 0) {
                return null;
            }
            // A port of -1 means none was given, so an https URI with host Api.Example.com and no
            // port yields "api.example.com:443", while an explicit 8443 is kept.
            return host + ":" + (uri.getPort() == -1 ? 443 : uri.getPort());
        } catch (Exception ignored) {
            return null;
        }
    }
}
