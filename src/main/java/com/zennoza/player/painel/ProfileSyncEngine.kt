/*
 * Keeps viewer profiles and their playback progress in a locally persisted JSON state and
 * reconciles that state with a remote profile service. Every public call first loads the state
 * through state(), which runs a one-time legacy migration. On the first synchronize, local
 * profiles are imported one by one and their server ids are recorded as aliases. Local changes
 * become commands in a persisted queue, which flush sends in order while handling conflicts and
 * server-side deletions. Server snapshots replace profiles and records only when nothing is
 * queued. An in-memory map of playback generations decides whether progress writes from an open
 * playback session are still accepted.
 */
package com.zennoza.player.painel

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * read and write load and persist the whole state object, and every mutation is written back at
 * once so an interrupted sequence resumes from disk. clock only measures the flush budget and is
 * read in milliseconds.
 */
class ProfileSyncEngine(
    private val read: () -> JSONObject, private val write: (JSONObject) -> Unit, private val legacy: () -> JSONObject,
    private val installationId: () -> String, private val remote: (String, String, JSONObject?) -> JSONObject,
    private val remapLocalSettings: (String, String) -> Unit = { _, _ -> },
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    // Keyed by profile:kind:mediaId, it holds the profile generation seen when playback fetched
    // progress. A value of -1 blocks writes for that key until the next progress GET. It lives
    // only in memory, so after a restart a PUT adopts the current generation.
    private val playbackGenerations = mutableMapOf<String, Long>()

    // Serializes all calls on this instance, since the state, the queue and playbackGenerations
    // are read and changed across several remote calls within one request.
    @Synchronized
    fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Query text is discarded and the path is split on slashes, so
        // /v1/profiles/{id}/progress/{kind}/{id} puts the profile id at index 2 and the operation
        // at index 3.
        val state = state(); val parts = path.substringBefore('?').trim('/').split('/')
        // Profile id from the path, resolved through the alias table before any synchronization.
        val requested = parts.getOrNull(2)?.let { canonical(state, it) }
        return when {
        parts == listOf("v1", "profiles") && method == "GET" -> JSONObject().apply {
            // A failed sync is not reported to the caller. Its time is stored so that profile
            // creation skips synchronizing for 30 seconds, and the list is built from local state
            // either way.
            try { synchronize(state); state.remove("syncUnavailableAt"); write.invoke(state) }
            catch (e: Exception) { state.put("syncUnavailableAt", System.currentTimeMillis()); write.invoke(state) }
            put("profiles", cachedProfileSelection(state))
        }
        parts == listOf("v1", "profiles") -> {
            require(method == "POST")
            // Sync is tried only if none has failed or the last failure is at least 30 s old. For
            // example, a failure at 10 000 ms blocks attempts until 40 000 ms. The outcome decides
            // whether the new profile is pushed right away.
            val synced = if (state.optLong("syncUnavailableAt") <= 0 || System.currentTimeMillis() - state.optLong("syncUnavailableAt") >= 30_000) { try { synchronize(state); true } catch (e: Exception) { false } } else false
            require(profiles(state).size < 6) { "Limite de seis perfis nesta conta." }; val id = UUID.randomUUID().toString()
            val pending = profileFields(body ?: JSONObject()).apply { put("id", id); put("generation", 1); put("revision", 0); put("awaitingSync", true) }
            require(pending.getString("name").isNotBlank() && pending.getString("color").matches(Regex("#[0-9a-fA-F]{6}"))); require(pending.getJSONArray("favoriteTeams").length() <= 5)
            // imported=false makes the next synchronize take the import path, which sends this
            // profile to the server and maps its local UUID to a server id.
            putProfile(state, pending); state.getJSONObject("records").put(id, JSONObject()); state.put("imported", false)
            // When an import is already under way, the new profile is appended to the persisted
            // payload so the resumed loop includes it.
            state.optJSONObject("importPayload")?.getJSONArray("profiles")?.put(profileFields(pending).put("id", id).put("progress", JSONArray()))
            write.invoke(state)
            if (synced) try { synchronize(state) } catch (e: Exception) {}
            // After a successful import the local id has an alias, so the profile is looked up
            // under its server id, falling back to the pending object.
            JSONObject().put("profile", profile(state, canonical(state, id)) ?: pending)
        }

        // Every route below needs a profile id at index 2.
        requested == null -> throw ProfileSyncException("Perfil invalido.")
        parts.size == 3 && method == "DELETE" -> {
            synchronize(state); val resolved = canonical(state, requested); val stored = profile(state, resolved) ?: throw ProfileSyncException("Perfil nao encontrado.")
            // Deletion is queued, and playback for the profile is blocked at once so that later
            // writes from open players are refused.
            enqueue(state, "DELETE", "/v1/profiles/$resolved", resolved, JSONObject().put("mutationId", UUID.randomUUID().toString()).put("baseRevision", stored.optLong("revision"))); blockPlayback(resolved); flush(state)
            JSONObject().put("deleted", true).put("id", resolved)
        }

        parts.getOrNull(3) == "library" -> {
            // Library calls are forwarded straight to the server and never queued; they only need
            // a completed import to know the server id.
            val current = if (!state.optBoolean("imported")) { synchronize(state); canonical(state, requested) } else canonical(state, requested)
            val stored = profile(state, current) ?: throw ProfileSyncException("Perfil nao encontrado."); if (pendingDestructive(state, current)) throw ProfileSyncException("Aguarde a sincronizacao do perfil.")
            // A watched mark without a generation gets the profile's current generation,
            // defaulting to 1.
            val forwarded = body?.let(::copy)?.also { if (it.optBoolean("watched") && !it.has("generation")) it.put("generation", stored.optLong("generation", 1)) }
            val child = parts.drop(4).joinToString("/"); remote.invoke(method, "/v1/profiles/$current/library${if (child.isEmpty()) "" else "/$child"}", forwarded)
        }

        parts.getOrNull(3) == "history" -> { synchronize(state); val resolved = canonical(state, requested); val stored = profile(state, resolved) ?: throw ProfileSyncException("Perfil nao encontrado.")
            // The clear carries the profile generation. When the server answers with a higher one,
            // flush discards local records and older queued progress.
            enqueue(state, "POST", "/v1/profiles/$resolved/history/clear", resolved, JSONObject().put("mutationId", UUID.randomUUID().toString()).put("generation", stored.optLong("generation", 1))); blockPlayback(resolved); flush(state); JSONObject().put("cleared", true) }

        parts.getOrNull(3) == "favorite-teams" -> { synchronize(state); val resolved = canonical(state, requested); val stored = profile(state, resolved) ?: throw ProfileSyncException("Perfil nao encontrado.")
            // A missing list is sent as empty. The reply reads the profile after flush, so it
            // holds the server's version if the command went through and the local one otherwise.
            enqueue(state, "PUT", "/v1/profiles/$resolved/favorite-teams", resolved, JSONObject().put("mutationId", UUID.randomUUID().toString()).put("baseRevision", stored.optLong("revision")).put("favoriteTeams", body?.optJSONArray("favoriteTeams") ?: JSONArray())); flush(state)
            val after = profile(state, resolved) ?: throw ProfileSyncException("Perfil nao encontrado."); JSONObject().put("profile", after).put("favoriteTeams", after.optJSONArray("favoriteTeams") ?: JSONArray()) }

        parts.getOrNull(3) == "continue-watching" -> {
            // Best effort: the list is built from local records even when synchronizing fails.
            try { synchronize(state) } catch (e: Exception) {}
            val resolved = canonical(state, requested)
            // Started (at least 5 s) and not yet at 95% of the known duration.
            JSONObject().put("items", JSONArray(records(state, resolved).values().mapNotNull { record ->
                val progress = record.getJSONObject("progress")
                // Example: durationMs 600 000 with positionMs 570 000 reaches the 95% mark and is
                // dropped. positionMs 4 000 is dropped as not started. With durationMs 0, only the
                // 5 s rule applies.
                if (progress.optLong("positionMs") < 5_000 || progress.optLong("durationMs") > 0 && progress.optLong("positionMs") >= progress.optLong("durationMs") * 0.95) null else record
            }.sortedByDescending { it.optLong("updatedAt") }.take(30)))
        }

        parts.getOrNull(3) != "progress" -> throw ProfileSyncException("Operacao de perfil indisponivel.")
        else -> { val kind = parts.getOrNull(4).orEmpty(); val id = parts.getOrNull(5).orEmpty(); val mediaId = decodedProfileContentId(kind, id); require(validProfileContentIdentity(kind, mediaId))
            if (method == "GET") {
                var resolved: String = requested
                // The server's generation replaces the local one, so the token handed to the
                // player matches the server. Failures other than 404 and 410 are ignored, in which
                // case resolved keeps the id resolved at the start of the request.
                try { synchronize(state); resolved = canonical(state, resolved); val fetched = remote.invoke("GET", "/v1/profiles/$resolved/progress/$kind/$mediaId", null); acceptProgress(state, resolved, "/progress/$kind/$mediaId", fetched); profile(state, resolved)?.put("generation", fetched.getLong("generation")); write.invoke(state)
                } catch (error: ProfileRemoteException) { if (error.status in listOf(404, 410)) { removeProfile(state, resolved); dropProfileQueue(state, resolved); blockPlayback(resolved); write.invoke(state) } } catch (e: Exception) {}
                // -1 marks a profile that no longer exists locally, so every PUT for this key is
                // refused until a later GET sees the profile again.
                val generation = profile(state, resolved)?.optLong("generation", 1) ?: -1
                // The returned generation acts as a session token: later PUTs for the same key are
                // accepted only while it still equals the profile's generation.
                playbackGenerations["$resolved:$kind:$mediaId"] = generation; JSONObject().put("generation", generation)
                    .put("progress", record(state, resolved, kind, mediaId)?.optJSONObject("progress") ?: JSONObject.NULL)
            } else {
                // A profile unknown locally makes the write a silent no-op that returns an empty
                // object.
                require(method == "PUT"); val resolved = canonical(state, parts[2]); val stored = profile(state, resolved) ?: return JSONObject(); val localGeneration = stored.optLong("generation", 1); val key = "$resolved:$kind:$mediaId"
                // Writes from a playback session started under an older profile generation are dropped.
                val storedGeneration = playbackGenerations.getOrPut(key) { localGeneration }
                // Writes are also refused while a delete or history clear for the profile waits in
                // the queue, so they cannot bring cleared progress back.
                if (storedGeneration != localGeneration || pendingDestructive(state, resolved)) return JSONObject()
                // baseRevision is the last revision the server confirmed for this item, or 0 for a
                // first write. The queued body differs from the local copy only by mutationId,
                // baseRevision and the raw item.
                val existing = record(state, resolved, kind, mediaId); val progress = progressFields(body ?: JSONObject(), kind, mediaId)
                    .put("mutationId", UUID.randomUUID().toString()).put("generation", storedGeneration).put("baseRevision", existing?.optJSONObject("progress")?.optLong("revision") ?: 0)
                val requestItem = progress.optJSONObject("item")
                // The local copy keeps the confirmed revision rather than a new one, since only
                // the server assigns revisions.
                val localProgress = copy(progress).put("mediaKind", kind).put("itemId", mediaId).put("revision", existing?.optJSONObject("progress")?.optLong("revision") ?: 0)
                localProgress.remove("mutationId"); localProgress.remove("baseRevision"); localProgress.remove("item")
                // The record is stored before queuing so continue-watching shows the position even
                // if sending fails. trimProgress keeps at most 100 records per profile.
                records(state, resolved).put("$kind:$mediaId", JSONObject().put("progress", localProgress).put("item", itemEnvelope(requestItem, kind, mediaId)).put("updatedAt", System.currentTimeMillis())); trimProgress(state, resolved)
                enqueue(state, "PUT", "/v1/profiles/$resolved/progress/$kind/$mediaId", resolved, progress)
                // Before import this runs the whole import-then-flush path; afterwards only the
                // queue is flushed. Failures are swallowed because the command stays queued for a
                // later flush.
                try { if (!state.optBoolean("imported")) synchronize(state) else flush(state) } catch (e: Exception) {}
                JSONObject().put("progress", record(state, resolved, kind, mediaId)?.optJSONObject("progress") ?: JSONObject.NULL)
            }
        }
    } }

    // aliases maps imported local ids to server ids. An id without an alias is returned unchanged.
    private fun canonical(state: JSONObject, id: String) = state.getJSONObject("aliases").optString(id, id)
    private fun itemEnvelope(item: JSONObject?, kind: String, id: String): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("kind", kind)
            .put("name", item?.optString("name", "Conteudo") ?: "Conteudo")
            .put("number", item?.optString("number").orEmpty())
            .apply {
                // parentName is kept only for VOD ids containing a colon, and the literal text
                // null is treated as absent.
                if (kind == "vod" && id.contains(':')) {
                    item?.optString("parentName")?.takeIf { it.isNotBlank() && it != "null" }?.let {
                        put("parentName", cleanText(it, 200))
                    }
                }
            }
    }
    // Deep copy through serialization, so stored objects never share nested objects with request
    // bodies or queued commands.
    private fun copy(value: JSONObject) = JSONObject(value.toString())
    private fun profile(state: JSONObject, id: String) = profiles(state).firstOrNull { it.optString("id") == id }
    // objects returns the element objects themselves, so mutating an element changes the state
    // directly.
    private fun profiles(state: JSONObject) = state.optJSONArray("profiles")?.objects() ?: listOf()
    private fun queue(state: JSONObject) = state.optJSONArray("queue")?.objects() ?: listOf()
    private fun record(state: JSONObject, id: String, kind: String, mediaId: String) = records(state, id).optJSONObject("$kind:$mediaId")
    // Creates and attaches an empty record map for a profile that has none, so callers can always
    // put into the result.
    private fun records(state: JSONObject, id: String): JSONObject = (state.getJSONObject("records").optJSONObject(id) ?: JSONObject().also { state.getJSONObject("records").put(id, it) })
    // Replaces any profile with the same id, which moves it to the end of the list.
    private fun putProfile(state: JSONObject, value: JSONObject) { state.put("profiles", JSONArray((profiles(state).filterNot { it.optString("id") == value.optString("id") } + copy(value)))) }
    // Also drops the profile's progress records, but not its queued commands or aliases.
    private fun removeProfile(state: JSONObject, id: String) { state.put("profiles", JSONArray(profiles(state).filterNot { it.optString("id") == id })); state.getJSONObject("records").remove(id) }
    private fun enqueue(state: JSONObject, method: String, path: String, id: String, body: JSONObject) {
        val values = queue(state).toMutableList()
        val progressPath = path.contains("/progress/")
        // barrier is the latest queued command for the same path, whether or not it has been sent.
        val barrier = values.withIndex().lastOrNull { it.value.optString("path") == path }?.value
        // A progress write not yet sent replaces the queued one for the same path, keeping its mutation id.
        if (progressPath && barrier != null && !barrier.optBoolean("attempted")) {
            // Reusing the mutation id keeps the merged write a single mutation; the caller's body
            // object is changed as well.
            body.put("mutationId", barrier.getJSONObject("body").getString("mutationId"))
            barrier.put("body", copy(body))
        } else {
            // Only appends are capped at 500 commands, since merging never grows the queue.
            require(values.size < 500) { "Ha muitas alteracoes aguardando sincronizacao." }
            val command = JSONObject().put("method", method).put("path", path).put("profileId", id).put("body", copy(body)).put("attempted", false)
            // afterMutation links this write to the one already attempted. When that one succeeds,
            // flush moves this body's baseRevision to the new server revision.
            if (progressPath && barrier != null) command.put("afterMutation", barrier.getJSONObject("body").getString("mutationId"))
            values += command
        }
        state.put("queue", JSONArray(values)); write.invoke(state)
    }
    private fun removeFirst(state: JSONObject) = state.put("queue", JSONArray(queue(state).drop(1)))

    // On first use, legacy profiles are adopted with generation 1, revision 0 and awaitingSync,
    // and each profile's old progress object becomes its record map.
    private fun state(): JSONObject { val value = read.invoke(); if (!value.optBoolean("initialized")) { val old = legacy.invoke()
        value.put("profiles", old.optJSONArray("profiles") ?: JSONArray()).put("records", JSONObject()).put("queue", JSONArray()).put("aliases", JSONObject()).put("initialized", true)
        profiles(value).forEach { it.put("generation", 1).put("revision", 0).put("awaitingSync", true)
            val progress = old.optJSONObject(it.getString("id"))?.optJSONObject("progress") ?: JSONObject(); value.getJSONObject("records").put(it.getString("id"), copy(progress)) }
        // With no legacy profiles there is nothing to import, so the import path is skipped.
        value.put("imported", profiles(value).isEmpty()); write.invoke(value) }; return value }

    // Runs a pending import first, then flushes the queue and, if the queue is empty, refreshes
    // from a server snapshot. Any remote failure is thrown, leaving the persisted import progress
    // for the next call.
    private fun synchronize(state: JSONObject) {
        if (!state.optBoolean("imported")) {
            // The payload is built once and persisted, so a resumed import sends the same ids and
            // data. Records that fail progressFields are left out instead of failing the import.
            val payload = state.optJSONObject("importPayload") ?: JSONObject().put("installationId", installationId.invoke()).put("profiles", JSONArray(profiles(state).map { profile ->
                profileFields(profile).put("id", profile.getString("id")).put("progress", JSONArray(records(state, profile.getString("id")).values().mapNotNull { item ->
                    val progress = item.optJSONObject("progress") ?: return@mapNotNull null
                    runCatching {
                        progressFields(copy(progress).put("item", item.optJSONObject("item")), progress.getString("mediaKind"), progress.getString("itemId"))
                            .put("mediaKind", progress.getString("mediaKind")).put("itemId", progress.getString("itemId"))
                            .put("updatedAt", item.optLong("updatedAt"))
                    }.getOrNull()
                }))
            })).also { state.put("importPayload", it); write.invoke(state) }
            // Profiles are imported one at a time; progress is persisted after each so an interrupted import resumes.
            val remoteProfiles = payload.getJSONArray("profiles")
            while (state.optInt("importNext") < remoteProfiles.length()) {
                val next = state.optInt("importNext")
                val request = JSONObject().put("installationId", payload.getString("installationId")).put("profiles", JSONArray().put(remoteProfiles.getJSONObject(next)))
                val result = remote.invoke("POST", "/v1/profiles/import", request)
                val expected = remoteProfiles.getJSONObject(next).getString("id")
                val mappings = result.optJSONArray("mappings")?.objects().orEmpty()
                // Each response must map exactly the one local id that was sent. Anything else
                // aborts with importNext unchanged, so the same profile is retried next time.
                require(mappings.size == 1 && mappings.single().optString("localId") == expected)
                // Mappings accumulate across calls, while only the latest import response is kept
                // to serve as the snapshot.
                state.put("importMappings", (state.optJSONArray("importMappings") ?: JSONArray()).also { array -> mappings.forEach(array::put) }).put("importResult", result).put("importNext", next + 1); write.invoke(state)
            }
            // An empty payload produces no import response, so the snapshot is fetched instead.
            val snapshot = state.optJSONObject("importResult") ?: remote.invoke("GET", "/v1/profiles/snapshot", null)
            state.optJSONArray("importMappings")?.objects()?.forEach { mapping ->
                val old = mapping.getString("localId"); val new = mapping.getString("profileId"); state.getJSONObject("aliases").put(old, new)
                // A profile deleted on the server loses its queued commands. One whose id changed
                // has its settings, playback tokens and queued paths moved to the server id.
                if (mapping.optBoolean("deleted")) dropProfileQueue(state, old) else if (old != new) {
                    remapLocalSettings(old, new)
                    // Entries are copied rather than moved, so tokens under the old id stay in the
                    // map.
                    playbackGenerations.keys.filter { it.startsWith("$old:") }.toList().forEach { playbackGenerations["$new${it.removePrefix(old)}"] = playbackGenerations.getValue(it) }
                    // Queued commands are edited in place, which changes the persisted queue
                    // directly.
                    queue(state).filter { it.optString("profileId") == old }.forEach { change ->
                        val oldPath = change.getString("path")
                        change.put("profileId", new).put("path", oldPath.replace("/profiles/$old", "/profiles/$new"))
                    }
                }
            }
            // Import bookkeeping is cleared in the same write that sets imported, so an
            // interruption before this point replays the mapping step.
            applySnapshot(state, snapshot); state.put("imported", true).remove("importPayload"); state.remove("importNext"); state.remove("importMappings"); state.remove("importResult"); write.invoke(state) }
        // A snapshot is applied only when the queue is empty, so unsent local edits are not
        // overwritten by older server data.
        flush(state); if (queue(state).isEmpty()) applySnapshot(state, remote.invoke("GET", "/v1/profiles/snapshot", null)); write.invoke(state) }

    private fun applySnapshot(state: JSONObject, snapshot: JSONObject) {
        // The snapshot replaces profiles and records wholesale, and at most six profiles are
        // accepted.
        val incoming = snapshot.optJSONArray("profiles") ?: throw ProfileSyncException("Resposta de perfis incompleta."); require(incoming.length() <= 6)
        val recordsById = JSONObject(); val oldGenerations = profiles(state).associateBy({ it.getString("id") }) { it.optLong("generation", 1) }
        incoming.objects().forEach { profile ->
            val id = profile.getString("id"); require(UUID.fromString(id).toString() == id && profile.optLong("generation") >= 1)
            // A changed generation means the server reset the profile, so its queued progress is
            // discarded and its open playback sessions are blocked.
            if (oldGenerations[id] != null && oldGenerations[id] != profile.optLong("generation")) { dropProgressQueue(state, id); blockPlayback(id) }
            // Only the first 100 progress items are read, and those with an invalid identity are
            // skipped.
            val progress = JSONObject(); profile.optJSONArray("progress")?.objects()?.asSequence()?.take(100)?.forEach { item ->
                val kind = item.optString("mediaKind")
                val mediaId = item.optString("itemId")
                if (validProfileContentIdentity(kind, mediaId)) {
                    progress.put("$kind:$mediaId", envelope(item))
                }
            }; recordsById.put(id, progress) }
        // Profiles known locally but missing from the snapshot lose their queue and their playback
        // tokens.
        val remote = incoming.objects().map { it.getString("id") }.toSet(); oldGenerations.keys.filterNot(remote::contains).forEach { dropProfileQueue(state, it); blockPlayback(it) }
        state.put("profiles", copyArray(incoming)).put("records", recordsById)
    }

    // Sends queued commands in order, at most three per call and within a 1.5 s budget.
    private fun flush(state: JSONObject) {
        // Example: with four commands queued and each call taking 600 ms, the third starts at 1
        // 200 ms and still runs, while the fourth waits for a later flush.
        val deadline = clock.invoke() + 1_500
        var attempts = 0
        while (queue(state).isNotEmpty() && attempts < 3 && clock.invoke() < deadline) {
        val command = queue(state).first(); val id = command.getString("profileId"); val path = command.getString("path"); val body = command.getJSONObject("body")
        // The attempted flag is persisted before sending, so enqueue stops merging into a command
        // the server may already have received.
        attempts += 1; command.put("attempted", true); write.invoke(state)
        // Other statuses propagate and leave the command at the head of the queue for retry.
        val result = try { remote.invoke(command.getString("method"), path, copy(body)) } catch (error: ProfileRemoteException) { if (error.status !in listOf(404, 409, 410)) throw error
            // A 409 is handled only for the stale_progress and stale_profile codes; any other
            // conflict propagates.
            val currentCommand = error.status != 409 || error.payload.optString("code") in listOf("stale_progress", "stale_profile")
            if (!currentCommand) throw error
            // A 404 or 410 on a profile path means the profile is gone. On the bare /v1/profiles
            // path it falls through to the stale handling.
            val conflict = error.payload.optLong("generation", -1); val currentProfile = error.status in listOf(404, 410) && path != "/v1/profiles"
            // After persisting, failures of non-progress commands are rethrown, while progress
            // failures continue with the next command.
            if (currentProfile) { removeProfile(state, id); dropProfileQueue(state, id); blockPlayback(id) } else {
            // A stale progress write drops every queued write for the same item, including the
            // head. It blocks that item's playback key, then stores the server's current progress
            // from the error payload, or removes the record if none came back.
            if (path.contains("/progress/")) {
                val remaining = queue(state).filterNot { it.optString("path") == path }; state.put("queue", JSONArray(remaining))
                playbackGenerations["$id:${path.substringAfter("/progress/").replace('/', ':')}"] = -1
                if (conflict > 0) {
                    val old = profile(state, id)?.optLong("generation", 1)
                    profile(state, id)?.put("generation", conflict)
                    // A newer generation from the conflict invalidates all local progress of the
                    // profile, not just this item.
                    if (old != conflict) {
                        records(state, id).keys().asSequence().toList().forEach(records(state, id)::remove)
                        dropProgressQueue(state, id)
                        blockPlayback(id)
                    }
                }; acceptProgress(state, id, path, error.payload)
            } else { removeFirst(state); error.payload.optJSONObject("profile")?.let { putProfile(state, it) } } }; write.invoke(state); if (!path.contains("/progress/")) throw error; continue
        }
        // On success the stored record becomes the server's. Later writes chained to this mutation
        // within the same generation are rebased: a reply with revision 7 sets their baseRevision
        // to 7.
        if (path.contains("/progress/")) { acceptProgress(state, id, path, result); result.optJSONObject("progress")
            ?.let { progress -> queue(state).drop(1).forEach { later ->
                if (later.optString("afterMutation") == body.getString("mutationId") && later.getJSONObject("body").optLong("generation") == result.optLong("generation")) {
                    later.getJSONObject("body").put("baseRevision", progress.optLong("revision")) } } } } else {
            // A confirmed delete removes the profile locally and drops its remaining progress
            // writes.
            val destructive = command.getString("method") == "DELETE"; if (destructive) { removeProfile(state, id); dropProgressQueue(state, id); blockPlayback(id) } else {
            val previous = profile(state, id)?.optLong("generation", 1) ?: 1
            result.optJSONObject("profile")?.let { putProfile(state, it) }
            // A history clear that raised the generation empties the records and drops queued
            // progress whose generation is at most the one the clear was sent with.
            if (path.endsWith("/history/clear") && result.optLong("generation") > previous) {
                state.getJSONObject("records").put(id, JSONObject())
                state.put("queue", JSONArray(queue(state).filterNot { later -> later.optString("profileId") == id && later.optString("path").contains("/progress/") && later.getJSONObject("body").optLong("generation") <= body.optLong("generation") }))
                blockPlayback(id)
            } } }
        // None of the filters above can match the head command, so this removes exactly the
        // command just sent.
        removeFirst(state)
        write.invoke(state)
        }
    }

    // True while a delete or history clear for the profile is queued, whether sent or not.
    private fun pendingDestructive(state: JSONObject, id: String) = queue(state).any {
        it.optString("profileId") == id && (it.optString("method") == "DELETE" || it.optString("path").endsWith("/history/clear"))
    }
    private fun acceptProgress(state: JSONObject, id: String, path: String, result: JSONObject) {
        // The record key is rebuilt from the path: /v1/profiles/p/progress/series/42 gives
        // series:42.
        val key = path.substringAfter("/progress/").replace('/', ':'); val progress = result.optJSONObject("progress"); val records = records(state, id)
        if (progress == null) records.remove(key) else records.put(key, envelope(progress))
    }
    // Sets every playback token of the profile to -1. getOrPut never overwrites it, so only a new
    // progress GET re-enables writes.
    private fun blockPlayback(id: String) {
        playbackGenerations.keys.filter { it.startsWith("$id:") }.toList().forEach { playbackGenerations[it] = -1 }
    }
    // Keeps the profile's delete, clear and favorite-team commands.
    private fun dropProgressQueue(state: JSONObject, id: String) {
        state.put("queue", JSONArray(queue(state).filterNot { it.optString("profileId") == id && it.optString("path").contains("/progress/") }))
    }
    private fun dropProfileQueue(state: JSONObject, id: String) {
        state.put("queue", JSONArray(queue(state).filterNot { it.optString("profileId") == id }))
    }

    @Synchronized
    fun cachedRoot(): JSONObject { val value = state(); return JSONObject().put("profiles", JSONArray(profiles(value)))
        .apply { profiles(value).forEach { put(it.getString("id"), JSONObject().put("progress", records(value, it.getString("id")))) } }
        .let(::copy) }

    // Wraps a server progress object as a local record, stamping the current time when updatedAt
    // is missing.
    private fun envelope(item: JSONObject) = JSONObject().put("progress", copy(item))
        .put("item", itemEnvelope(item.optJSONObject("item"), item.optString("mediaKind"), item.optString("itemId")))
        .put("updatedAt", item.optLong("updatedAt", System.currentTimeMillis()))

    // Removes only the single oldest record. Since it is called after each insertion, this holds
    // the count at 100.
    private fun trimProgress(state: JSONObject, id: String) { val values = records(state, id)
        if (values.length() <= 100) return
        values.keys().asSequence().toList().minByOrNull { values.getJSONObject(it).optLong("updatedAt") }?.let(values::remove) }

    companion object {
        private fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
        private fun JSONObject.values() = keys().asSequence().mapNotNull { optJSONObject(it) }.toList()
        /**
         * Only the name is normalized here, trimmed and cut to 32 characters; color and teams are
         * checked by the creating route.
         */
        private fun profileFields(value: JSONObject) = JSONObject()
            .put("name", value.getString("name").trim().take(32))
            .put("color", value.getString("color"))
            .put("favoriteTeams", value.optJSONArray("favoriteTeams") ?: JSONArray())
        private fun copyArray(value: JSONArray) = JSONArray(value.toString())
        /**
         * Control characters become spaces before trimming, so the text never carries line breaks.
         */
        private fun cleanText(value: String, max: Int) = value.replace(Regex("[\\x00-\\x1F\\x7F]"), " ").trim().take(max)
        internal fun progressFields(value: JSONObject, kind: String, itemId: String): JSONObject {
            require(validProfileContentIdentity(kind, itemId))
            // Missing values read as -1 and fail the range check, so both position and duration
            // are required. The upper bound, 604 800 000 ms, is seven days.
            val position = value.optLong("positionMs", -1)
            val duration = value.optLong("durationMs", -1)
            require(position in 0L until 604_800_001L && duration in 0L until 604_800_001L)
            val result = JSONObject().put("positionMs", position).put("durationMs", duration)

            // Episode fields are not accepted for VOD items.
            if (kind == "vod" && listOf("episodeId", "seasonNumber", "episodeNumber").any { value.has(it) && !value.isNull(it) }) {
                throw IllegalArgumentException("Failed requirement.")
            }
            val episodeId = value.optString("episodeId").takeIf { it.isNotBlank() && it != "null" }
            if (episodeId != null) {
                // An episode id must be the item id, a colon and 1 to 16 digits, such as 42:7 for
                // item 42, and only series accept one.
                require(kind == "series" && episodeId.startsWith("$itemId:") && episodeId.substringAfter(':').matches(Regex("[0-9]{1,16}")))
                result.put("episodeId", episodeId)
            }
            if (kind == "series") {
                require(result.has("episodeId"))
                val season = value.optInt("seasonNumber", -1)
                val episode = value.optInt("episodeNumber", -1)
                // Season and episode numbers are required for series, and absent ones read as -1
                // and fail.
                require(season in 0..10_000 && episode in 0..100_000)
                result.put("seasonNumber", value.getInt("seasonNumber")).put("episodeNumber", value.getInt("episodeNumber"))
            }
            value.optJSONObject("item")?.let {
                val sanitized = JSONObject()
                    .put("name", cleanText(it.optString("name", "Conteudo"), 200).ifBlank { "Conteudo" })
                    .put("number", cleanText(it.optString("number"), 32))
                if (it.has("parentName")) {
                    // parentName is accepted only as a string, only on VOD ids containing a colon,
                    // and must not clean down to blank.
                    require(kind == "vod" && itemId.contains(':') && it.opt("parentName") is String)
                    sanitized.put(
                        "parentName",
                        cleanText(it.getString("parentName"), 200).also { parentName -> require(parentName.isNotBlank()) }
                    )
                }
                result.put("item", sanitized)
            }
            return result
        }
    }
}
