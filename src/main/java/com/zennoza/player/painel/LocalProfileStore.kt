/*
 * Keeps per-profile favorites and an adult-content PIN in one private SharedPreferences file,
 * prefixing every key with a hex SHA-256 namespace so that profiles never share entries. activate
 * sets that namespace, and every later favorite or PIN call reads and writes under it, so activate
 * must run first or data lands under "anonymous". Favorites are stored twice: a string set of
 * "kind:id" keys for membership checks and a JSON array of item details for display.
 * toggleFavorite keeps both in step, and remapProfile copies a profile's entries to a new
 * namespace without overwriting existing ones.
 */
package com.zennoza.player.painel

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.regex.Pattern
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class LocalProfileStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Shared by every key() call; it stays "anonymous" until activate or clearProfile changes it.
     */
    private var namespace = "anonymous"

    /**
     * The username is trimmed and lowercased before hashing, so " User" and "user" map to the same
     * 64-character hex namespace.
     */
    fun activate(username: String) {
        namespace = MessageDigest.getInstance("SHA-256")
            .digest(username.trim().lowercase().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Hashes the identity the same way activate does and removes that namespace's four keys
     * directly; the active namespace falls back to "anonymous" only when it was the one cleared.
     */
    fun clearProfile(identity: String) {
        val hashed = MessageDigest.getInstance("SHA-256")
            .digest(identity.trim().lowercase().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        preferences.edit()
            .remove("${hashed}_$FAVORITES_KEY")
            .remove("${hashed}_$FAVORITE_ITEMS_KEY")
            .remove("${hashed}_$PIN_SALT_KEY")
            .remove("${hashed}_$PIN_HASH_KEY")
            .apply()
        if (namespace == hashed) namespace = "anonymous"
    }

    fun clearFavorites() {
        preferences.edit().remove(key(FAVORITES_KEY)).remove(key(FAVORITE_ITEMS_KEY)).apply()
    }

    /**
     * Returns a copy so callers cannot change the stored set; a missing key yields an empty set.
     */
    fun favorites(): Set<String> = preferences.getStringSet(key(FAVORITES_KEY), emptySet())?.toSet().orEmpty()

    /**
     * Array entries that are not objects or have a blank id are skipped, kind defaults to "live",
     * and any JSON parse failure yields an empty list instead of throwing.
     */
    fun favoriteItems(): List<CatalogItem> {
        val raw = preferences.getString(key(FAVORITE_ITEMS_KEY), "[]") ?: "[]"
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = item.optString("id")
                    if (id.isBlank()) continue
                    val itemKind = item.optString("kind", "live")
                    val rawTitle = item.optString("title")
                    // Only live titles pass through normalizeLiveChannelTitle; other kinds keep
                    // their stored text.
                    val title = if (itemKind == "live") normalizeLiveChannelTitle(rawTitle) else rawTitle
                    add(
                        CatalogItem(
                            id = id,
                            kind = itemKind,
                            number = item.optString("number"),
                            title = title,
                            subtitle = item.optString("subtitle"),
                            description = "Canal favorito",
                            imagePath = item.optString("imagePath").takeIf { it.isNotBlank() },
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * This key is not namespaced, so one UUID serves the whole installation; it is written with
     * commit so that a failed write throws via check instead of returning an unsaved id.
     */
    fun favoritesInstallation(): String {
        preferences.getString("favorites_installation_v1", null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        check(preferences.edit().putString("favorites_installation_v1", generated).commit())
        return generated
    }

    /**
     * The flag is namespaced, so each profile tracks its own migration.
     */
    fun favoritesMigrated(): Boolean = preferences.getBoolean(key("favorites_migrated_v1"), false)

    fun markFavoritesMigrated() {
        check(preferences.edit().putBoolean(key("favorites_migrated_v1"), true).commit())
    }

    /**
     * Returns true when the item was added and false when it was removed. Example: kind "live" and
     * id "7" give the key "live:7"; if present it is dropped from the set and the details list,
     * otherwise it is added to both.
     */
    fun toggleFavorite(item: CatalogItem): Boolean {
        val favorites = favorites().toMutableSet()
        val value = itemKey(item)
        val added = if (favorites.contains(value)) {
            favorites.remove(value)
            false
        } else {
            favorites.add(value)
            true
        }
        preferences.edit().putStringSet(key(FAVORITES_KEY), favorites).apply()

        val details = favoriteItems().toMutableList()
        // Removing before re-adding keeps at most one detail entry per key.
        details.removeAll { itemKey(it) == value }
        if (added) details.add(item)
        val array = JSONArray()
        details.forEach { details ->
            array.put(
                JSONObject()
                    .put("id", details.id)
                    .put("kind", details.kind)
                    .put("number", details.number)
                    .put("title", details.title)
                    .put("subtitle", details.subtitle)
                    .put("imagePath", details.imagePath.orEmpty())
            )
        }
        // A null imagePath was written as an empty string, which favoriteItems turns back into
        // null.
        preferences.edit().putString(key(FAVORITE_ITEMS_KEY), array.toString()).apply()
        return added
    }

    fun isFavorite(item: CatalogItem): Boolean = favorites().contains(itemKey(item))

    /**
     * A PIN counts as set only when both the hash and the salt are present.
     */
    fun hasPin(): Boolean = preferences.contains(key(PIN_HASH_KEY)) && preferences.contains(key(PIN_SALT_KEY))

    fun setPin(pin: String) {
        // Only 4 to 6 digits are accepted; anything else throws IllegalArgumentException.
        require(Pattern.matches("^[0-9]{4,6}$", pin))
        // A new salt on every call means setting the same PIN twice stores different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = derive(pin, salt)
        preferences.edit()
            .putString(key(PIN_SALT_KEY), Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(key(PIN_HASH_KEY), Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Returns false when either value is missing or is not valid Base64, and otherwise compares
     * the re-derived hash with MessageDigest.isEqual.
     */
    fun verifyPin(pin: String): Boolean {
        val encodedSalt = preferences.getString(key(PIN_SALT_KEY), null) ?: return false
        val encodedHash = preferences.getString(key(PIN_HASH_KEY), null) ?: return false
        return try {
            val salt = Base64.decode(encodedSalt, Base64.NO_WRAP)
            val expected = Base64.decode(encodedHash, Base64.NO_WRAP)
            MessageDigest.isEqual(expected, derive(pin, salt))
        } catch (_: Exception) {
            false
        }
    }

    internal fun remapProfile(username: String, oldId: String, newId: String) {
        // Both ids must be canonical lowercase UUID strings, because fromString(...).toString()
        // has to round-trip exactly.
        require(UUID.fromString(oldId).toString() == oldId && UUID.fromString(newId).toString() == newId)
        val oldNamespace = namespaceFor(username, oldId)
        val newNamespace = namespaceFor(username, newId)
        if (oldNamespace == newNamespace) return
        val editor = preferences.edit()
        // The PIN is copied only when the new namespace has neither part and the old one has both,
        // so a PIN is never split or overwritten.
        if (
            !preferences.contains("${newNamespace}_$PIN_HASH_KEY") &&
            !preferences.contains("${newNamespace}_$PIN_SALT_KEY")
        ) {
            val hash = preferences.getString("${oldNamespace}_$PIN_HASH_KEY", null)
            val salt = preferences.getString("${oldNamespace}_$PIN_SALT_KEY", null)
            if (hash != null && salt != null) {
                editor.putString("${newNamespace}_$PIN_HASH_KEY", hash)
                    .putString("${newNamespace}_$PIN_SALT_KEY", salt)
            }
        }

        // Favorites and their details are each copied only when missing in the new namespace, and
        // the old entries are left in place.
        if (!preferences.contains("${newNamespace}_$FAVORITES_KEY")) {
            preferences.getStringSet("${oldNamespace}_$FAVORITES_KEY", null)?.let { favorites ->
                editor.putStringSet("${newNamespace}_$FAVORITES_KEY", favorites.toSet())
            }
        }
        if (!preferences.contains("${newNamespace}_$FAVORITE_ITEMS_KEY")) {
            preferences.getString("${oldNamespace}_$FAVORITE_ITEMS_KEY", null)?.let { details ->
                editor.putString("${newNamespace}_$FAVORITE_ITEMS_KEY", details)
            }
        }
        // All copies go through one editor committed synchronously; a failed commit throws
        // IllegalStateException.
        if (!editor.commit()) error("Nao foi possivel preservar as configuracoes locais do perfil.")
    }

    // Preference keys are scoped to the active profile's hashed namespace.
    private fun key(name: String) = "${namespace}_$name"

    /**
     * Kind and id together identify a favorite, so equal ids of different kinds stay distinct.
     */
    private fun itemKey(item: CatalogItem) = "${item.kind}:${item.id}"

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        // PBKDF2 with 120,000 iterations and a 256-bit output.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            // Clears the PIN characters held by the spec even when derivation throws.
            spec.clearPassword()
        }
    }

    /**
     * Hashes "username:id" after trimming and lowercasing the combined string, giving the same hex
     * format as activate.
     */
    private fun namespaceFor(username: String, id: String) =
        MessageDigest.getInstance("SHA-256")
            .digest("$username:$id".trim().lowercase().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private companion object {
        private const val PREFERENCES = "local_profile"
        private const val FAVORITES_KEY = "favorite_live_items"
        private const val FAVORITE_ITEMS_KEY = "favorite_live_item_details"
        private const val PIN_HASH_KEY = "adult_pin_hash"
        private const val PIN_SALT_KEY = "adult_pin_salt"
    }
}
