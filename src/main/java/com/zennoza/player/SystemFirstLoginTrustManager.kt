/*
 * Wraps two X509TrustManager instances and reports each server-trust outcome to
 * OfficialLoginTrustDiagnostics when recordLoginDiagnostics is set. Client chains go only to the
 * platform manager. The three-argument overload checks the host against an allowlist, then runs
 * the same two-step server check.
 */
package com.zennoza.player

import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal

/**
 * Checks server chains with the platform [X509TrustManager] first and offers only a chain it rejected
 * to the legacy fallback. The accepted issuer list is the deduplicated union of both implementations.
 */
class SystemFirstLoginTrustManager(
    private val system: X509TrustManager,
    private val legacyFallback: X509TrustManager,
    private val allowedHosts: Set<String> = setOf(OFFICIAL_LOGIN_HOST),
    private val recordLoginDiagnostics: Boolean = true
) : X509TrustManager {

    /**
     * A host outside allowedHosts fails before any certificate work; a chain that passes comes
     * back unchanged as a list.
     */
    fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, host: String): List<X509Certificate> {
        if (host !in allowedHosts) throw CertificateException("Unexpected scoped TLS host.")
        checkServerTrusted(chain, authType)
        return chain.toList()
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            system.checkServerTrusted(chain, authType)
            // Platform acceptance returns at once, so the fallback and its diagnostics never run.
            return
        } catch (primary: CertificateException) {
            if (recordLoginDiagnostics) {
                OfficialLoginTrustDiagnostics.systemRejected(chain)
            }
            try {
                legacyFallback.checkServerTrusted(chain, authType)
                if (recordLoginDiagnostics) {
                    OfficialLoginTrustDiagnostics.fallbackAccepted()
                }
            } catch (fallback: CertificateException) {
                if (recordLoginDiagnostics) {
                    OfficialLoginTrustDiagnostics.fallbackRejected()
                }
                // Attaching the platform error keeps both rejection reasons in the single
                // exception that propagates.
                fallback.addSuppressed(primary)
                throw fallback
            }
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        system.checkClientTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // Issuers are keyed by subject and public key, so a CA listed by both managers appears
        // once, keeping the platform entry's position first.
        val unique = HashSet<Pair<X500Principal, PublicKey>>()
        return (system.acceptedIssuers.asList() + legacyFallback.acceptedIssuers.asList())
            .filter { unique.add(Pair(it.subjectX500Principal, it.publicKey)) }
            .toTypedArray()
    }
}
