/*
 * Persists the signed-in AppSession as AES-GCM encrypted JSON in private shared preferences, with
 * the key kept in the Android Keystore. A second encrypted slot holds a restart handoff that a
 * matching token can claim once within a two-minute window. Data goes in through sessionJson then
 * encrypt, and comes out through decrypt then sessionFromJson. Unreadable data in either slot is
 * removed rather than returned, and load purges a stale handoff first. The handoff and clear
 * methods are synchronized on the instance so each read-check-remove sequence runs without
 * interleaving.
 */
package com.zennoza.player

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONArray
import org.json.JSONObject

/** Session storage encrypted with an Android Keystore key, plus a short-lived single-use restart handoff. */
class SecureSessionStore(context: Context) {
    /**
     * A MODE_PRIVATE preferences file holding only ciphertext, under the session key and the
     * handoff key.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * commit writes synchronously and returns whether the write succeeded, which is what the
     * caller receives.
     */
    @Synchronized
    fun clear(): Boolean = preferences.edit().remove(SESSION_KEY).commit()

    @Synchronized
    fun clearRestartHandoff(): Boolean = preferences.edit().remove(RESTART_HANDOFF_KEY).commit()

    fun load(): AppSession? {
        // Runs on every load, so an expired or over-long handoff is dropped even if nobody claims
        // it.
        purgeExpiredRestartHandoff()
        val encrypted = preferences.getString(SESSION_KEY, null) ?: return null
        return try {
            sessionFromJson(JSONObject(String(decrypt(encrypted), Charsets.UTF_8)))
        } catch (e: Exception) {
            // Any failure, such as a Keystore error, a bad GCM tag or a missing field, wipes the
            // stored session so later loads return null at once.
            clear()
            null
        }
    }

    /** Demo sessions are never persisted. */
    fun save(session: AppSession) {
        if (session.demo) return
        val plaintext = sessionJson(session).toString().toByteArray(Charsets.UTF_8)
        // apply writes asynchronously and reports no result, unlike the commit used by the handoff
        // methods.
        preferences.edit().putString(SESSION_KEY, encrypt(plaintext)).apply()
    }

    @Synchronized
    fun saveRestartHandoff(session: AppSession, token: String, expiresAtMs: Long): Boolean {
        // Refuses demo sessions, malformed tokens and expiry times already past; a false result
        // means nothing was stored.
        if (session.demo || !validRestartToken(token) || expiresAtMs <= System.currentTimeMillis()) return false
        // runCatching turns any Keystore or JSON failure into false rather than an exception.
        return runCatching {
            val plaintext = JSONObject()
                .put("token", token)
                .put("expiresAtMs", expiresAtMs)
                .put("session", sessionJson(session))
                .toString()
                .toByteArray(Charsets.UTF_8)
            preferences.edit().putString(RESTART_HANDOFF_KEY, encrypt(plaintext)).commit()
        }.getOrDefault(false)
    }

    @Synchronized
    fun consumeRestartHandoff(token: String, nowMs: Long = System.currentTimeMillis()): AppSession? {
        if (!validRestartToken(token)) return null
        val encrypted = preferences.getString(RESTART_HANDOFF_KEY, null) ?: return null
        // A blob that cannot be decrypted or parsed can never be claimed, so it is removed.
        val json = runCatching { JSONObject(String(decrypt(encrypted), Charsets.UTF_8)) }
        if (json.isFailure) {
            preferences.edit().remove(RESTART_HANDOFF_KEY).commit()
            return null
        }
        val value = json.getOrThrow()
        // A mismatched token returns null but leaves the handoff in place.
        if (value.optString("token") != token) return null
        val expires = value.optLong("expiresAtMs", 0L)
        // Rejects entries that are expired or that expire more than 120000 ms ahead; with nowMs
        // 1000, expiresAtMs 121000 passes but 121001 is removed.
        if (expires < nowMs || expires - nowMs > RESTART_HANDOFF_TTL_MS) {
            preferences.edit().remove(RESTART_HANDOFF_KEY).commit()
            return null
        }
        // The handoff is only returned once it has been removed, so it cannot be used twice.
        if (!preferences.edit().remove(RESTART_HANDOFF_KEY).commit()) return null
        // If the stored session JSON is bad, the handoff is already gone and null is returned.
        return runCatching { sessionFromJson(value.getJSONObject("session")) }.getOrNull()
    }

    /** Drops a handoff that is unreadable, expired or valid for longer than the allowed window. */
    @Synchronized
    internal fun purgeExpiredRestartHandoff(nowMs: Long = System.currentTimeMillis()) {
        val encrypted = preferences.getString(RESTART_HANDOFF_KEY, null) ?: return
        val expires = runCatching {
            // An unreadable blob yields 0, which is below any real nowMs, so it is purged as
            // expired.
            JSONObject(String(decrypt(encrypted), Charsets.UTF_8)).optLong("expiresAtMs", 0L)
        }.getOrDefault(0L)
        if (expires < nowMs || expires - nowMs > RESTART_HANDOFF_TTL_MS) {
            preferences.edit().remove(RESTART_HANDOFF_KEY).commit()
        }
    }

    /**
     * The service token and every URL are nested under a service object, and blocks become an
     * array of id and url pairs.
     */
    private fun sessionJson(session: AppSession): JSONObject {
        val service = JSONObject().put("token", session.service.token)
        val blocks = JSONArray().also { array ->
            session.service.blocks.forEach { block ->
                array.put(JSONObject().put("id", block.id).put("url", block.url))
            }
        }
        return JSONObject()
            .put("userId", session.user.id)
            .put("name", session.user.name)
            .put("endTime", session.user.endTime)
            .put("username", session.username)
            .put("password", session.password)
            .put("gatewayToken", session.gatewayToken)
            .put(
                "service",
                service
                    .put("blocks", blocks)
                    .put("events", session.service.eventsUrl)
                    .put("epgs", session.service.epgsUrl)
                    .put("brands", session.service.brandsUrl)
                    .put("searchId", session.service.searchIdUrl)
                    .put("searchMovies", session.service.searchMoviesUrl)
                    .put("searchSeries", session.service.searchSeriesUrl)
                    .put("searchBrands", session.service.searchBrandsUrl)
                    .put("authUrlSdk", session.service.authUrlSdk)
                    .put("mkBroker", session.service.mkBroker)
                    .put("upgrade", session.service.upgradeUrl)
                    .put("phone", session.service.supportPhone)
                    .put("resellerPhone", session.service.resellerPhone)
                    .put("resellerLogo", session.service.resellerLogo)
            )
    }

    private fun sessionFromJson(root: JSONObject): AppSession {
        val service = root.getJSONObject("service")
        // Missing blocks give an empty list, and entries that are not objects or have a blank url
        // are skipped.
        val blockArray = service.optJSONArray("blocks") ?: JSONArray()
        val blocks = buildList {
            for (index in 0 until blockArray.length()) {
                val block = blockArray.optJSONObject(index) ?: continue
                val url = block.optString("url").takeIf { !it.isBlank() } ?: continue
                add(ServiceBlock(id = block.optInt("id"), url = url))
            }
        }
        // getString throws for a missing service token, username or password, while other fields
        // fall back to optString and optLong defaults of empty string or 0.
        return AppSession(
            user = AppUser(root.optLong("userId"), root.optString("name"), root.optString("endTime")),
            service = ServiceConfig(
                token = service.getString("token"),
                blocks = blocks,
                eventsUrl = service.optString("events"),
                epgsUrl = service.optString("epgs"),
                brandsUrl = service.optString("brands"),
                searchIdUrl = service.optString("searchId"),
                searchMoviesUrl = service.optString("searchMovies"),
                searchSeriesUrl = service.optString("searchSeries"),
                searchBrandsUrl = service.optString("searchBrands"),
                authUrlSdk = service.optString("authUrlSdk"),
                mkBroker = service.optString("mkBroker"),
                upgradeUrl = service.optString("upgrade"),
                supportPhone = service.optString("phone"),
                resellerPhone = service.optString("resellerPhone"),
                resellerLogo = service.optString("resellerLogo"),
            ),
            gatewayToken = root.optString("gatewayToken", ""),
            username = root.getString("username"),
            password = root.getString("password"),
        )
    }

    /**
     * Reuses the key under KEY_ALIAS and generates a new AES key only when none exists; a new key
     * cannot decrypt data written under an earlier one.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // The key only permits GCM without padding and requires randomized encryption, so encrypt
        // passes no IV and the cipher generates one.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    /** Stored as "base64(iv).base64(ciphertext)". */
    private fun encrypt(plaintext: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }
        val ciphertext = cipher.doFinal(plaintext)
        // The generated IV comes first and the ciphertext, which carries the GCM tag, second;
        // Base64 output never contains a dot, so decrypt can split on it.
        return listOf(cipher.iv, ciphertext).joinToString(SEPARATOR) { bytes ->
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }

    private fun decrypt(stored: String): ByteArray {
        val parts = stored.split(SEPARATOR)
        // Anything other than exactly two parts throws, which callers treat as unreadable data.
        require(parts.size == 2)
        // 128 is the GCM tag length in bits; doFinal throws when the tag does not verify, as with
        // altered data or a different key.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)),
            )
        }
        return cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP))
    }

    private companion object {
        private const val PREFERENCES = "p2server_secure_session"
        private const val SESSION_KEY = "session_v1"
        private const val RESTART_HANDOFF_KEY = "tvbus_restart_handoff_v1"
        /**
         * The longest a handoff may remain valid, measured from the moment it is checked.
         */
        private const val RESTART_HANDOFF_TTL_MS = 120_000L
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "p2server_session_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val SEPARATOR = "."

        /**
         * Accepts 32 to 64 characters, each a letter, digit or hyphen; isLetterOrDigit also admits
         * non-ASCII letters and digits.
         */
        fun validRestartToken(token: String): Boolean =
            token.length in 32..64 && token.all { it.isLetterOrDigit() || it == '-' }
    }
}
