/*
 * Resolves only the two public DNS-over-HTTPS hostnames it recognizes to fixed addresses, with no
 * system DNS query. Every other name throws UnknownHostException. The shared INSTANCE is the only
 * object, because the constructor is private. Each entry is rebuilt with InetAddress.getByAddress,
 * which attaches the requested hostname to the result without doing a lookup.
 */
package com.zennoza.player;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import okhttp3.Dns;

public final class PublicResolverBootstrap implements Dns {
    public static final PublicResolverBootstrap INSTANCE = new PublicResolverBootstrap();

    private PublicResolverBootstrap() {}

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        final Iterable addresses;
        if (Intrinsics.areEqual(hostname, "cloudflare-dns.com")) {
            // The entries alternate IPv4 and IPv6, so the returned list keeps that order: IPv4,
            // IPv6, IPv4, IPv6.
            addresses = ArraysKt.asList(new byte[][]{
                {1, 1, 1, 1},
                ipv6Bootstrap("2606:4700:4700::1111"),
                {1, 0, 0, 1},
                ipv6Bootstrap("2606:4700:4700::1001")
            });
        } else if (Intrinsics.areEqual(hostname, "dns.google")) {
            addresses = ArraysKt.asList(new byte[][]{
                {8, 8, 8, 8},
                ipv6Bootstrap("2001:4860:4860::8888"),
                {8, 8, 4, 4},
                ipv6Bootstrap("2001:4860:4860::8844")
            });
        } else {
            throw new UnknownHostException("Unexpected secure DNS endpoint");
        }
        ArrayList<InetAddress> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(addresses, 10));
        for (byte[] address : (Iterable<byte[]>) addresses) {
            destination.add(InetAddress.getByAddress(hostname, address));
        }
        return destination;
    }

    private final byte[] ipv6Bootstrap(String literal) throws UnknownHostException {
        // getByName on an IPv6 literal only parses it and sends no DNS query, which yields the
        // 16-byte form that getByAddress needs.
        byte[] address = InetAddress.getByName(literal).getAddress();
        Intrinsics.checkNotNullExpressionValue(address, "getByName(literal).address");
        return address;
    }
}
