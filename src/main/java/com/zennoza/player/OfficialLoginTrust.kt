/*
 * Checks bundled trust certificates before they are used. Each resource must hold exactly one
 * X.509 certificate whose SHA-256 fingerprint matches a pinned value, and then it must pass checks
 * for its role. A self-signed authority is loaded first. The cross certificate is then matched to
 * it by subject and public key. The parent anchor is accepted only if it issued and signed that
 * cross certificate, so the calls must follow that order. trustManager turns a key store built
 * from these certificates into its single X.509 trust manager.
 */
package com.zennoza.player

import java.io.InputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Accepts a pinned certificate only as a self-signed CA. basicConstraints is -1 for a non-CA
 * certificate, and keyUsage index 5 is keyCertSign. The self-signature and the current validity
 * are checked last, and any failure throws.
 */
internal fun verifiedAnchor(
    stream: InputStream,
    expectedFingerprint: String,
): X509Certificate {
    val certificate = verifiedCertificate(stream, expectedFingerprint)
    val constraints = certificate.basicConstraints
    val keyUsage = certificate.keyUsage
    require(
        constraints >= 0 &&
            keyUsage != null &&
            keyUsage.size > 5 &&
            keyUsage[5],
    ) { "The official-login trust resource is not a certificate authority." }
    require(certificate.subjectX500Principal == certificate.issuerX500Principal) {
        "The official-login trust resource is not self-issued."
    }
    certificate.verify(certificate.publicKey)
    certificate.checkValidity()
    return certificate
}

internal fun verifiedParentAnchor(
    stream: InputStream,
    expectedFingerprint: String,
    crossCertificate: X509Certificate,
): X509Certificate {
    // Runs every self-signed CA check first, then ties this parent to the cross certificate.
    val certificate = verifiedAnchor(stream, expectedFingerprint)
    require(crossCertificate.issuerX500Principal == certificate.subjectX500Principal) {
        "The official-login parent does not issue the reviewed cross certificate."
    }
    // Throws unless the cross certificate was signed with this parent's key, so a matching issuer
    // name alone is not enough.
    crossCertificate.verify(certificate.publicKey)
    return certificate
}

internal fun verifiedCrossAnchor(
    stream: InputStream,
    expectedFingerprint: String,
    root: X509Certificate,
): X509Certificate {
    val certificate = verifiedCertificate(stream, expectedFingerprint)
    val constraints = certificate.basicConstraints
    val keyUsage = certificate.keyUsage
    require(
        constraints >= 0 &&
            keyUsage != null &&
            keyUsage.size > 5 &&
            keyUsage[5],
    ) { "The official-login cross certificate is not a certificate authority." }
    // The cross certificate must carry the same subject and encoded public key as the root that
    // was already verified, so both certify one key. Its signature is checked afterwards by
    // verifiedParentAnchor.
    require(
        certificate.subjectX500Principal == root.subjectX500Principal &&
            MessageDigest.isEqual(certificate.publicKey.encoded, root.publicKey.encoded),
    ) { "The official-login cross certificate does not identify the reviewed R4 authority." }
    // A differing issuer is what separates the cross-signed copy from the self-signed root that
    // has the same subject.
    require(certificate.issuerX500Principal != certificate.subjectX500Principal) {
        "The official-login cross certificate must remain distinct from the self-signed root."
    }
    certificate.checkValidity()
    return certificate
}

/**
 * Initialises the platform default algorithm with the given store, or with the platform's own
 * anchors when it is null. Getting zero X509TrustManager instances, or more than one, raises
 * IllegalStateException.
 */
internal fun trustManager(store: KeyStore?): X509TrustManager {
    val manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    manager.init(store)
    return manager.trustManagers
        .filterIsInstance<X509TrustManager>()
        .singleOrNull()
        ?: error("A unique X.509 trust manager is required.")
}

private fun verifiedCertificate(
    stream: InputStream,
    expectedFingerprint: String,
): X509Certificate {
    // generateCertificates reads every certificate in the stream, so an appended second
    // certificate fails the size check instead of being ignored.
    val certificates = CertificateFactory.getInstance("X.509").generateCertificates(stream)
    require(certificates.size == 1) {
        "The official-login trust resource must contain exactly one certificate."
    }
    val certificate = certificates.first() as? X509Certificate
        ?: error("The official-login trust resource is not an X.509 certificate.")
    // The digest becomes 64 lowercase hex characters, so pinned values must be lowercase too. The
    // comparison uses MessageDigest.isEqual over the UTF-8 bytes.
    val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(certificate.encoded)
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
    require(
        MessageDigest.isEqual(
            fingerprint.toByteArray(Charsets.UTF_8),
            expectedFingerprint.toByteArray(Charsets.UTF_8),
        ),
    ) { "The official-login trust anchor fingerprint changed." }
    return certificate
}

/**
 * Each public entry binds one verifier to its pinned fingerprint. The cross entry needs the result
 * of verifiedOfficialLoginAnchor, and the parent entry needs the cross result.
 */
fun verifiedOfficialLoginAnchor(input: InputStream): X509Certificate =
    verifiedAnchor(input, "349dfa4058c5e263123b398ae795573c4e1313c83fe68f93556cd5e8031b3c7d")

fun verifiedOfficialLoginCrossAnchor(input: InputStream, root: X509Certificate): X509Certificate =
    verifiedCrossAnchor(input, "76b27b80a58027dc3cf1da68dac17010ed93997d0b603e2fadbe85012493b5a7", root)

fun verifiedOfficialLoginParentAnchor(input: InputStream, cross: X509Certificate): X509Certificate =
    verifiedParentAnchor(input, "ebd41040e4bb3ec742c9e381d31ef2a41a48b6685c96e7cef3c1df6cd4331c99", cross)

fun verifiedOfficialResolverAnchor(input: InputStream): X509Certificate =
    verifiedAnchor(input, "3417bb06cc6007da1b961c920b8ab4ce3fad820e4aa30b9acbc4a74ebdcebc65")
