/*
 * Builds and caches X509 trust managers for login and secure DNS connections. Each manager pairs
 * OfficialLoginTrustKt.trustManager(null) with a manager backed by a small in-memory keystore.
 * That keystore holds certificates read from raw resources, each checked against a fixed SHA-256
 * string. manager, resolverManager and scopedResolverManager each build one instance lazily, using
 * double-checked locking on a volatile field while synchronized on the singleton. scopedManager
 * caches only the pair of underlying managers and wraps them in a new instance for each hostname.
 */
package com.zennoza.player;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.Pair;

public final class OfficialLoginTrust {
    /**
     * Sole instance; every lazy initializer below synchronizes on it, so all four caches share one
     * lock.
     */
    public static final OfficialLoginTrust INSTANCE = new OfficialLoginTrust();

    /**
     * Hex digest passed to verifiedCrossAnchor together with the cross-certificate resource.
     */
    private static final String CROSS_SHA256 = "76b27b80a58027dc3cf1da68dac17010ed93997d0b603e2fadbe85012493b5a7";

    private static final String ROOT_SHA256 = "349dfa4058c5e263123b398ae795573c4e1313c83fe68f93556cd5e8031b3c7d";

    private static final String GLOBALSIGN_SHA256 = "ebd41040e4bb3ec742c9e381d31ef2a41a48b6685c96e7cef3c1df6cd4331c99";

    /**
     * Login manager, built once; volatile so the unlocked fast-path read in manager never sees a
     * partly published object.
     */
    private static volatile X509TrustManager cached;

    private static volatile X509TrustManager cachedResolver;

    /**
     * Pair of trustManager(null) and legacyManager, shared by every scopedManager call; only the
     * per-hostname wrapper is rebuilt.
     */
    private static volatile Pair cachedServiceAuthorities;

    private static volatile X509TrustManager cachedServiceResolver;

    private OfficialLoginTrust() {
    }

    public final X509TrustManager manager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Unlocked read first; the repeated read inside the lock stops two racing threads from
        // both building and overwriting the cache.
        X509TrustManager trustManager = cached;
        if (trustManager == null) {
            synchronized (this) {
                trustManager = cached;
                if (trustManager == null) {
                    // Uses the application context, so the cached manager does not keep a
                    // shorter-lived context reachable.
                    X509TrustManager built = INSTANCE.build(context.getApplicationContext());
                    cached = built;
                    trustManager = built;
                }
            }
        }
        return trustManager;
    }

    public final X509TrustManager resolverManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        X509TrustManager trustManager = cachedResolver;
        if (trustManager == null) {
            synchronized (this) {
                trustManager = cachedResolver;
                if (trustManager == null) {
                    // Resolver variant: its second manager trusts the login certificates plus one
                    // extra root, and it is given the two public DNS-over-HTTPS hostnames as its
                    // host set.
                    X509TrustManager truststores = new SystemFirstLoginTrustManager(
                            OfficialLoginTrustKt.trustManager(null),
                            INSTANCE.legacyResolverManager$app_release(context.getApplicationContext()),
                            SetsKt.setOf(new String[] { "cloudflare-dns.com", "dns.google" }),
                            true);
                    cachedResolver = truststores;
                    trustManager = truststores;
                }
            }
        }
        return trustManager;
    }

    public final X509TrustManager scopedResolverManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        X509TrustManager trustManager = cachedServiceResolver;
        if (trustManager == null) {
            synchronized (this) {
                trustManager = cachedServiceResolver;
                if (trustManager == null) {
                    // Same components and host set as resolverManager, but built with the
                    // four-argument constructor and cached separately in cachedServiceResolver.
                    X509TrustManager truststores = new SystemFirstLoginTrustManager(
                            OfficialLoginTrustKt.trustManager(null),
                            INSTANCE.legacyResolverManager$app_release(context.getApplicationContext()),
                            SetsKt.setOf(new String[] { "cloudflare-dns.com", "dns.google" }),
                            false
                    );
                    cachedServiceResolver = truststores;
                    trustManager = truststores;
                }
            }
        }
        return trustManager;
    }

    public final X509TrustManager scopedManager(Context context, String hostname) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Precondition: hostname must already equal its scopedDnsHostname form. Otherwise
        // IllegalArgumentException is thrown before any cache is touched.
        boolean scopedDnsHostname = Intrinsics.areEqual(ScopedDnsKt.scopedDnsHostname(hostname), hostname);
        if (scopedDnsHostname != true) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        Pair actionresult = cachedServiceAuthorities;
        if (actionresult == null) {
            synchronized (this) {
                actionresult = cachedServiceAuthorities;
                if (actionresult == null) {
                    Pair authorities = new Pair
                            (OfficialLoginTrustKt.trustManager(null),
                                    INSTANCE.legacyManager$app_release(context.getApplicationContext()));
                    cachedServiceAuthorities = authorities;
                    actionresult = authorities;
                }
            }
        }
        // Not cached: each call returns a fresh wrapper whose host set holds only this hostname.
        SystemFirstLoginTrustManager systemfirstLogintrustmanager = new SystemFirstLoginTrustManager(
                (X509TrustManager) actionresult.getFirst(), (X509TrustManager) actionresult.getSecond(),
                SetsKt.setOf(hostname), false
        );
        return (X509TrustManager) systemfirstLogintrustmanager;
    }

    /**
     * Reached only from manager, inside the lock; the manager it builds has no host set.
     */
    private final X509TrustManager build(Context context) {
        SystemFirstLoginTrustManager systemfirstLogintrustmanager = new SystemFirstLoginTrustManager(
                OfficialLoginTrustKt.trustManager(null), legacyManager$app_release(context), SetsKt.setOf(OfficialLoginDnsKt.OFFICIAL_LOGIN_HOST), true);
        return (X509TrustManager) systemfirstLogintrustmanager;
    }

    /**
     * Trust manager whose keystore holds exactly the three certificates added by legacyStore.
     */
    public final X509TrustManager legacyManager$app_release(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        KeyStore keyStore = legacyStore(context);
        X509TrustManager x509TrustManager = OfficialLoginTrustKt.trustManager(keyStore);
        return x509TrustManager;
    }

    /**
     * Loads three certificates in a fixed order: root, then cross checked against root, then
     * parent checked against cross, so the order cannot change. Each stream is closed through
     * closeFinally, which receives the failure when one occurs. Any failure is rethrown unchecked.
     */
    private final KeyStore legacyStore(Context context) {
        try {
            InputStream rootInput = context.getResources().openRawResource(R.raw.gts_root_r4);
            X509Certificate root;
            try {
                root = OfficialLoginTrustKt.verifiedAnchor(rootInput, ROOT_SHA256);
            } catch (Throwable e) {
                CloseableKt.closeFinally(rootInput, e);
                throw e;
            }
            CloseableKt.closeFinally(rootInput, null);
            InputStream crossInput = context.getResources().openRawResource(R.raw.gts_root_r4_cross);
            X509Certificate cross;
            try {
                cross = OfficialLoginTrustKt.verifiedCrossAnchor(crossInput, CROSS_SHA256, root);
            } catch (Throwable e) {
                CloseableKt.closeFinally(crossInput, e);
                throw e;
            }
            CloseableKt.closeFinally(crossInput, null);
            InputStream parentInput = context.getResources().openRawResource(R.raw.globalsign_root_ca);
            X509Certificate globalSign;
            try {
                globalSign = OfficialLoginTrustKt.verifiedParentAnchor(parentInput, GLOBALSIGN_SHA256, cross);
            } catch (Throwable e) {
                CloseableKt.closeFinally(parentInput, e);
                throw e;
            }
            CloseableKt.closeFinally(parentInput, null);
            // load(null) initializes an empty keystore; setCertificateEntry would fail on an
            // unloaded one.
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null);
            store.setCertificateEntry("p2play-official-login-gts-root-r4", root);
            store.setCertificateEntry("p2play-official-login-gts-root-r4-cross", cross);
            store.setCertificateEntry("p2play-official-login-globalsign-root-ca", globalSign);
            return store;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Rebuilds the full legacy store, so all resources are read again on each call, and adds the
     * resolver root to it. Failures from either step are rethrown unchecked.
     */
    public final X509TrustManager legacyResolverManager$app_release(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            InputStream input = context.getResources().openRawResource(R.raw.ssl_com_root_ecc);
            X509Certificate ssl;
            try {
                ssl = OfficialLoginTrustKt.verifiedOfficialResolverAnchor(input);
            } catch (Throwable e) {
                CloseableKt.closeFinally(input, e);
                throw e;
            }
            CloseableKt.closeFinally(input, null);
            KeyStore store = legacyStore(context);
            store.setCertificateEntry("p2play-secure-dns-ssl-com-root-ecc", ssl);
            return OfficialLoginTrustKt.trustManager(store);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
