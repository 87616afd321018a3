/*
 * Keeps each profile's favorites as a locally stored server snapshot ("base") plus an outbox of
 * pending commands, so edits show at once and reach the server later. Every public call loads the
 * whole document through read, changes it and writes a copy back through write, all under one
 * shared lock. resolved replays the outbox over the base to build the state callers see. flush
 * sends commands oldest first through remote and stores each response as the new base. Request
 * tickets stop an earlier response from overwriting one applied later, and a per-profile gate
 * serializes remote calls.
 */
package com.zennoza.player.painel

import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import com.zennoza.player.painel.ProfileLibraryKt.parseProfileLibrary
import com.zennoza.player.painel.ProfileLibraryKt.profileLibraryItem
import com.zennoza.player.painel.ProfileLibraryKt.validProfileLibraryIdentity

/**
 * read and write supply and store the whole document, remote receives method, path and optional
 * body and must return a library object, and mutationId gives each new command its id, a random
 * UUID by default.
 */
class ProfileFavoriteSyncEngine(
    private val read: () -> JSONObject,
    private val write: (JSONObject) -> Unit,
    private val remote: (String, String, JSONObject?) -> JSONObject,
    private val mutationId: () -> String = { UUID.randomUUID().toString() }
) {
    // Guards the in-memory maps and every load-modify-persist cycle; it is never held while remote
    // runs.
    private val lock = Any()
    // One monitor per profile, created on demand and held across network calls, so flush and
    // refresh for one profile never overlap while different profiles proceed in parallel.
    private val remoteGates = mutableMapOf<String, Any>()
    // Since the gate already blocks other threads, this set only catches a nested flush on the
    // same thread, where the reentrant monitor would let it through.
    private val flushing = mutableSetOf<String>()
    // One counter for all profiles, bumped only under lock, so tickets rise strictly in issue
    // order.
    private var requestTicket = 0L
    // Example: refresh takes ticket 4, then acceptRemote applies ticket 5; when the GET returns, 4
    // < 5 and its older snapshot is ignored.
    private val appliedTickets = mutableMapOf<String, Long>()

    // Null means the profile was never loaded from the server and has no pending edits, which
    // callers can tell apart from an empty library.
    fun cached(profileId: String): ProfileFavoriteSyncState? = synchronized(lock) {
        validateProfileId(profileId)
        profiles(load()).optJSONObject(profileId)
            ?.takeIf { it.optBoolean("initialized") || pending(it).isNotEmpty() }
            ?.let(::resolved)
    }

    // Taking a fresh ticket makes any response still in flight under an older ticket be discarded;
    // pending commands remain and are still replayed over this base.
    fun acceptRemote(profileId: String, response: JSONObject): ProfileFavoriteSyncState = synchronized(lock) {
        validateProfileId(profileId)
        val root = load()
        val profile = profile(root, profileId)
        profile.put("base", cleanLibrary(response)).put("initialized", true)
        appliedTickets[profileId] = nextTicket()
        persist(root)
        resolved(profile)
    }

    fun mutate(profileId: String, item: CatalogItem, saved: Boolean): ProfileFavoriteSyncState = synchronized(lock) {
        validateProfileId(profileId)
        require(item.kind == "live") { "A outbox otimista aceita somente canais ao vivo." }
        val cleanItem = cleanItem(profileLibraryItem(item))
        val root = load()
        val profile = profile(root, profileId)
        val commands = pending(profile).toMutableList()
        val key = itemKey(cleanItem)
        // Compared against the resolved view, base plus outbox, so a request matching what the
        // user already sees queues nothing.
        val current = resolved(profile).library.saved.any { "${it.kind}:${it.id}" == key }
        if (current == saved) return@synchronized resolved(profile)
        val existing = commands.lastOrNull()
        // Coalesce with the last command for the same item while it has not been sent yet.
        if (existing != null && existing.optString("type") == TYPE_ITEM && !existing.optBoolean("attempted") &&
            existing.optString("key") == key
        ) {
            // Example: save then unsave before a flush leaves one command with saved false instead
            // of two, and that command is still sent. Only the newest command is checked, so an
            // edit to another item in between stops coalescing.
            existing.put("saved", saved).put("item", cleanItem)
        } else {
            // Beyond 500 queued commands require throws IllegalArgumentException and nothing is
            // persisted.
            require(commands.size < MAX_PENDING) { "Ha muitas alteracoes de favoritos aguardando sincronizacao." }
            // sequence fixes the replay order in resolved; mutationId stays with the command, so a
            // retry resends the same id.
            commands += JSONObject()
                .put("type", TYPE_ITEM)
                .put("key", key)
                .put("item", cleanItem)
                .put("saved", saved)
                .put("mutationId", mutationId())
                .put("attempted", false)
                .put("sequence", nextSequence(profile))
        }
        profile.put("pending", JSONArray(commands))
        persist(root)
        resolved(profile)
    }

    fun clearLive(profileId: String): ProfileFavoriteSyncState = synchronized(lock) {
        validateProfileId(profileId)
        val root = load()
        val profile = profile(root, profileId)
        val commands = pending(profile).toMutableList()
        val current = resolved(profile)
        val hasLive = current.library.saved.any { it.kind == "live" }
        // Without a loaded base there is no way to know whether live items exist, so the clear is
        // queued anyway.
        if (hasLive || !profile.optBoolean("initialized")) {
            val existing = commands.lastOrNull()
            // Consecutive unsent clears collapse into one; once a clear has been claimed by flush,
            // a new one is appended.
            if (existing == null || existing.optString("type") != TYPE_CLEAR_LIVE || existing.optBoolean("attempted")) {
                require(commands.size < MAX_PENDING) { "Ha muitas alteracoes de favoritos aguardando sincronizacao." }
                commands += JSONObject()
                    .put("type", TYPE_CLEAR_LIVE)
                    .put("mutationId", mutationId())
                    .put("attempted", false)
                    .put("sequence", nextSequence(profile))
            }
            profile.put("pending", JSONArray(commands))
            persist(root)
        }
        // When nothing is queued, no write happens and the current resolved state is returned.
        resolved(profile)
    }

    fun flush(profileId: String, maxRequests: Int = MAX_FLUSH_PER_CALL): ProfileFavoriteSyncState {
        validateProfileId(profileId)
        return synchronized(remoteGate(profileId)) { flushSerialized(profileId, maxRequests) }
    }

    fun synchronize(profileId: String): ProfileFavoriteSyncState {
        // If anything was pending before or after the flush, the flush result is returned without
        // a GET; refresh runs only when the outbox was empty and stayed empty. cached also rejects
        // a malformed id first.
        val initialPending = cached(profileId)?.pending == true
        val afterFlush = flush(profileId)
        return if (initialPending || afterFlush.pending) afterFlush else refresh(profileId)
    }

    fun refresh(profileId: String): ProfileFavoriteSyncState {
        validateProfileId(profileId)
        return synchronized(remoteGate(profileId)) {
            // The ticket is drawn before the GET, so an acceptRemote that runs while the request
            // is in flight gets a higher ticket and wins.
            val ticket = synchronized(lock) { nextTicket() }
            val response = remote.invoke("GET", libraryPath(profileId), null)
            synchronized(lock) {
                val root = load()
                val profile = profile(root, profileId)
                // Only apply the response if no newer one has been applied meanwhile.
                if (ticket >= (appliedTickets[profileId] ?: 0L)) {
                    profile.put("base", cleanLibrary(response)).put("initialized", true)
                    appliedTickets[profileId] = ticket
                    persist(root)
                }
                // The resolved state is returned even when the response was discarded.
                resolved(profile)
            }
        }
    }

    fun remap(oldProfileId: String, newProfileId: String) {
        synchronized(lock) {
            validateProfileId(oldProfileId)
            validateProfileId(newProfileId)
            if (oldProfileId == newProfileId) return
            val root = load()
            val profiles = profiles(root)
            val old = profiles.optJSONObject(oldProfileId) ?: return
            val current = profiles.optJSONObject(newProfileId)
            val target = if (current == null) old else {
                // The initialized side keeps its base, preferring the current one. Example: old
                // pending [a, b] and current [c] become a=1, b=2, c=3 with nextSequence 4.
                val winner = if (current.optBoolean("initialized")) current else old
                val currentPending = pending(current)
                val oldPending = pending(old)
                val merged = (oldPending + currentPending)
                // Renumbering makes the merged outbox replay old commands before current ones,
                // whatever their earlier numbers were.
                merged.forEachIndexed { index, command -> command.put("sequence", (index + 1).toLong()) }
                winner.put("pending", JSONArray(merged)).put("nextSequence", (merged.size + 1).toLong())
                winner
            }
            profiles.put(newProfileId, target)
            profiles.remove(oldProfileId)
            // The higher ticket survives, so a response stale for either id stays rejected under
            // the new id.
            appliedTickets.remove(oldProfileId)?.let {
                appliedTickets[newProfileId] = maxOf(it, appliedTickets[newProfileId] ?: 0L)
            }
            // As in drop, a response still in flight for the old id is then discarded.
            appliedTickets[oldProfileId] = nextTicket()
            persist(root)
        }
    }

    fun drop(profileId: String) {
        synchronized(lock) {
            validateProfileId(profileId)
            val root = load()
            profiles(root).remove(profileId)
            // A fresh ticket makes any response still in flight for this id be discarded.
            appliedTickets[profileId] = nextTicket()
            persist(root)
        }
    }

    // A detached copy of the claimed command plus the ticket taken when it was claimed.
    data class Claimed(val command: JSONObject, val ticket: Long)

    private fun flushSerialized(profileId: String, maxRequests: Int): ProfileFavoriteSyncState {
        synchronized(lock) {
            // Another flush for this profile is already running.
            if (!flushing.add(profileId)) return cached(profileId) ?: emptyState()
        }
        try {
            // The request count is clamped, so 0 becomes 1 and 20 becomes 8.
            for (attempt in 0 until maxRequests.coerceIn(1, MAX_FLUSH_PER_CALL)) {
                val claimed = synchronized(lock) {
                    val root = load()
                    val profile = profiles(root).optJSONObject(profileId) ?: return@synchronized null
                    val next = pending(profile).firstOrNull() ?: return@synchronized null
                    // Marked attempted and persisted before the request, so mutate and clearLive
                    // stop coalescing into it. If remote throws, the loop ends, the command stays
                    // at the head and is resent with the same mutationId next time.
                    next.put("attempted", true)
                    profile.put("pending", JSONArray(pending(profile)))
                    persist(root)
                    Claimed(JSONObject(next.toString()), nextTicket())
                } ?: break
                val response = remoteRequest(profileId, claimed.command)
                synchronized(lock) {
                    val root = load()
                    val profile = profiles(root).optJSONObject(profileId) ?: return@synchronized
                    val id = claimed.command.getString("mutationId")
                    // A stale response is not stored as base, but the command is still removed
                    // below because the server has answered it.
                    if (claimed.ticket >= (appliedTickets[profileId] ?: 0L)) {
                        profile.put("base", cleanLibrary(response)).put("initialized", true)
                        appliedTickets[profileId] = claimed.ticket
                    }
                    // Removal goes by mutationId, not position, because the outbox may have grown
                    // during the request.
                    profile.put("pending", JSONArray(pending(profile).filterNot { it.optString("mutationId") == id }))
                    persist(root)
                }
            }
            // Commands beyond maxRequests stay queued, and the returned state then reports pending
            // true.
            return cached(profileId) ?: emptyState()
        } finally {
            // Runs even when remote throws, so a later flush is not skipped forever.
            synchronized(lock) { flushing.remove(profileId) }
        }
    }

    private fun resolved(profile: JSONObject): ProfileFavoriteSyncState {
        val base = profile.optJSONObject("base") ?: emptyLibraryJson()
        // LinkedHashMap keeps base order; saving an existing key keeps its place, while new keys
        // go to the end.
        val saved = LinkedHashMap<String, JSONObject>()
        rows(base, "saved", 500).forEach { row ->
            val item = row.getJSONObject("item")
            saved[itemKey(item)] = copy(item)
        }
        // Replay pending commands over the base library in sequence order.
        pending(profile).sortedBy { it.optLong("sequence") }.forEach { command ->
            when (command.optString("type")) {
                // Only live keys present at this point of the replay are dropped, so a live item
                // saved by a later command survives.
                TYPE_CLEAR_LIVE -> saved.keys.filter { it.startsWith("live:") }.forEach { saved.remove(it) }
                TYPE_ITEM -> {
                    val item = command.getJSONObject("item")
                    val key = itemKey(item)
                    if (command.getBoolean("saved")) {
                        saved[key] = copy(item)
                    } else {
                        saved.remove(key)
                    }
                }
            }
        }
        val effectiveBase = JSONObject()
            .put("saved", JSONArray(saved.values.map { JSONObject().put("item", it) }))
            .put("recent", JSONArray(rows(base, "recent", 100)))
            .put("generation", base.optLong("generation", 1L).takeIf { it >= 1L } ?: 1L)
        return ProfileFavoriteSyncState(parseProfileLibrary(effectiveBase), pending(profile).isNotEmpty())
    }

    private fun pending(profile: JSONObject): List<JSONObject> {
        val array = profile.optJSONArray("pending") ?: JSONArray()
        // Entries that are not objects are skipped silently.
        return buildList { repeat(array.length()) { index -> array.optJSONObject(index)?.let(::add) } }
    }

    // A missing profile is created empty and uninitialized and attached to root; it reaches
    // storage only if the caller persists.
    private fun profile(root: JSONObject, profileId: String): JSONObject =
        profiles(root).optJSONObject(profileId) ?: JSONObject()
            .put("initialized", false)
            .put("base", emptyLibraryJson())
            .put("pending", JSONArray())
            .put("nextSequence", 1L)
            .also { profiles(root).put(profileId, it) }

    private fun profiles(root: JSONObject): JSONObject = root.getJSONObject("profiles")

    // Unreadable data, a throwing read, another version or a missing profiles object yields an
    // empty document, which replaces the stored one at the next persist.
    private fun load(): JSONObject {
        val parsed = runCatching { copy(read()) }.getOrNull()
        return if (parsed != null && parsed.optInt("version") == VERSION && parsed.optJSONObject("profiles") != null) {
            parsed
        } else {
            JSONObject().put("version", VERSION).put("profiles", JSONObject())
        }
    }

    // Writes a copy, so later edits to root do not alter what was handed to write.
    private fun persist(root: JSONObject) = write(copy(root))

    private fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    private fun nextTicket(): Long = ++requestTicket

    // Example: stored 3 returns 3 and stores 4; a missing value or one below 1 restarts at 1.
    private fun nextSequence(profile: JSONObject): Long {
        val value = profile.optLong("nextSequence", 1L).takeIf { it >= 1L } ?: 1L
        profile.put("nextSequence", value + 1L)
        return value
    }

    private fun remoteGate(profileId: String): Any = synchronized(lock) {
        remoteGates.getOrPut(profileId) { Any() }
    }

    private fun remoteRequest(profileId: String, command: JSONObject): JSONObject {
        val id = command.getString("mutationId")
        return when (command.getString("type")) {
            TYPE_ITEM -> {
                val item = command.getJSONObject("item")
                remote.invoke(
                    "PUT",
                    "${libraryPath(profileId)}/${encoded(item.getString("kind"))}/${encoded(item.getString("id"))}",
                    JSONObject().put("mutationId", id).put("item", copy(item)).put("saved", command.getBoolean("saved"))
                )
            }
            TYPE_CLEAR_LIVE ->
                remote.invoke("POST", "${libraryPath(profileId)}/clear-live", JSONObject().put("mutationId", id))
            else -> throw ProfileSyncException("Alteracao de favorito invalida.")
        }
    }

    private fun libraryPath(profileId: String): String = "/v1/profiles/${encoded(profileId)}/library"
    private fun encoded(value: String): String = URLEncoder.encode(value, "UTF-8")
    private fun emptyLibraryJson(): JSONObject = JSONObject().put("saved", JSONArray()).put("recent", JSONArray()).put("generation", 1L)
    private fun emptyState(): ProfileFavoriteSyncState = ProfileFavoriteSyncState(ProfileLibrary(), false)
    // Only canonical text that round-trips through UUID passes; an uppercase UUID parses, but its
    // toString is lowercase, so it is rejected.
    private fun validateProfileId(profileId: String) = require(runCatching { UUID.fromString(profileId).toString() == profileId }.getOrDefault(false)) { "Perfil invalido." }
    private fun itemKey(item: JSONObject): String = "${item.getString("kind")}:${item.getString("id")}"

    private fun cleanItem(value: JSONObject): JSONObject {
        val id = value.optString("id")
        val kind = value.optString("kind")
        require(validProfileLibraryIdentity(kind, id)) { "Identidade de favorito invalida." }
        return JSONObject()
            .put("id", id)
            .put("kind", kind)
            .put("name", cleanText(value.optString("name", "Conteudo"), 200).ifBlank { "Conteudo" })
            .put("number", cleanText(value.optString("number"), 32))
            .also {
                val parentName = value.optString("parentName")
                // parentName is kept only for vod items whose id contains ':', and the text "null"
                // counts as absent.
                if (kind == "vod" && ':' in id && parentName.isNotBlank() && parentName != "null") {
                    it.put("parentName", cleanText(parentName, 200))
                }
            }
    }

    // Control characters become spaces before trimming, so leading and trailing ones vanish;
    // truncation happens after the trim.
    private fun cleanText(value: String, maxLength: Int): String = value
        .replace(Regex("[\\x00-\\x1F\\x7F]"), " ")
        .trim()
        .take(maxLength)

    private fun cleanLibrary(value: JSONObject): JSONObject {
        val clean = JSONObject()
            .put("saved", JSONArray(rows(value, "saved", 500)))
            .put("recent", JSONArray(rows(value, "recent", 100)))
        // Missing or oversized saved or recent arrays throw through rows; the generation clamp
        // matches resolved.
        return clean.put("generation", value.optLong("generation", 1L).takeIf { it >= 1L } ?: 1L)
    }

    // A missing array throws ProfileSyncException and more than maxItems throws
    // IllegalArgumentException. The count is checked before duplicates by kind:id are dropped, and
    // the first copy of each is kept.
    private fun rows(value: JSONObject, key: String, maxItems: Int): List<JSONObject> {
        val array = value.optJSONArray(key) ?: throw ProfileSyncException("Biblioteca de perfil incompleta.")
        require(array.length() <= maxItems) { "Biblioteca de perfil acima do limite." }
        return (0 until array.length())
            .map { index ->
                val row = array.optJSONObject(index) ?: throw ProfileSyncException("Item de biblioteca invalido.")
                JSONObject().put("item", cleanItem(row.optJSONObject("item") ?: throw ProfileSyncException("Item de biblioteca incompleto.")))
            }
            .distinctBy { "${it.getJSONObject("item").getString("kind")}:${it.getJSONObject("item").getString("id")}" }
    }

    private companion object {
        const val VERSION = 1
        const val MAX_PENDING = 500
        const val MAX_FLUSH_PER_CALL = 8
        const val TYPE_ITEM = "favorite"
        const val TYPE_CLEAR_LIVE = "clear-live"
    }
}
