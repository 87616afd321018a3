/*
 * Collects, per thread, diagnostic facts about one login attempt's certificate trust checks and
 * transport progress, then hands them back as JSON. A caller starts a record with begin. The trust
 * and transport code reports into it through systemRejected, fallbackAccepted, fallbackRejected,
 * phase and failed. consume reads the record into a JSONObject and removes it, so that thread
 * starts empty next time, while clear drops it unread. The trust callbacks create a record if none
 * exists, but phase and failed do nothing without one.
 */
package com.zennoza.player

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale

object OfficialLoginTrustDiagnostics {
    data class Attempt(
        var systemRejected: Boolean = false,
        var fallbackAttempted: Boolean = false,
        var fallbackAccepted: Boolean = false,
        var fallbackRejected: Boolean = false,
        var chainSize: Int = 0,
        var chainSha256: List<String> = emptyList(),
        var chainPhase: String = "not_recorded",
        var phase: String = "starting",
        var failureTypes: List<String> = emptyList(),
    )

    /**
     * Each thread sees only its own record, so concurrent logins on different threads never mix
     * their diagnostics.
     */
    private val attempt = ThreadLocal<Attempt?>()

    fun begin() {
        attempt.set(Attempt())
    }

    fun clear() {
        attempt.remove()
    }

    /**
     * With no record, every key still appears with false, 0, an empty array or "not_recorded", so
     * the output always has the same nine keys.
     */
    fun consume(): JSONObject {
        val current = attempt.get()
        attempt.remove()
        return JSONObject().apply {
            put("trustSystemRejected", current?.systemRejected == true)
            put("trustFallbackAttempted", current?.fallbackAttempted == true)
            put("trustFallbackAccepted", current?.fallbackAccepted == true)
            put("trustFallbackRejected", current?.fallbackRejected == true)
            put("trustChainSha256", JSONArray(current?.chainSha256 ?: emptyList<String>()))
            put("trustChainSize", current?.chainSize ?: 0)
            put("trustChainPhase", current?.chainPhase ?: "not_recorded")
            put("loginTransportPhase", current?.phase ?: "not_recorded")
            put("loginFailureTypes", JSONArray(current?.failureTypes ?: emptyList<String>()))
        }
    }

    fun systemRejected(chain: Array<out X509Certificate>) {
        val current = attempt.get() ?: Attempt().also(attempt::set)
        current.systemRejected = true
        current.fallbackAttempted = true
        current.chainSize = chain.size
        // Snapshots the transport phase at the moment of rejection, because phase keeps being
        // overwritten afterwards.
        current.chainPhase = current.phase
        // Fingerprints of at most the first eight certificates; ones that cannot be encoded are skipped.
        current.chainSha256 = chain.take(8).mapNotNull { certificate ->
            runCatching {
                // Each 32-byte digest becomes 64 lowercase hex characters.
                MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                    .joinToString("") { byte -> "%02x".format(byte) }
            }.getOrNull()
        }
    }

    fun fallbackAccepted() {
        val current = attempt.get() ?: Attempt().also(attempt::set)
        // The two outcome flags are always set as opposites, so the latest outcome replaces an
        // earlier one.
        current.fallbackAccepted = true
        current.fallbackRejected = false
    }

    fun fallbackRejected() {
        val current = attempt.get() ?: Attempt().also(attempt::set)
        current.fallbackAccepted = false
        current.fallbackRejected = true
    }

    fun phase(value: LoginTransportPhase) {
        // Locale.ROOT keeps the lowercase enum name the same whatever the default locale is.
        attempt.get()?.phase = value.name.lowercase(Locale.ROOT)
    }

    fun failed(failure: Throwable) {
        val current = attempt.get() ?: return
        // Walks the cause chain, guarding against cycles, and keeps at most six class names.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val types = mutableListOf<String>()
        var cause: Throwable? = failure
        // The identity set compares object references rather than equals, so a cause seen twice
        // ends the walk instead of looping.
        while (cause != null && types.size < 6 && seen.add(cause)) {
            types += cause.javaClass.name.take(160)
            cause = cause.cause
        }
        current.failureTypes = types
    }
}
