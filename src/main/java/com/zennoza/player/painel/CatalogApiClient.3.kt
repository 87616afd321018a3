/*
 * Keeps one shared catalog index (menus, indexed items, item origins, remembered artwork and
 * artwork observers) in a companion object, and uses it to fetch curated artwork and hero trailers
 * for items already in that index. Every method follows the same order. It checks the inputs and
 * the scoped session, then builds request candidates under `lock` after
 * `requireCatalogSnapshotLocked`. It makes the network call with the lock released. Afterwards it
 * rechecks the session, the selection or the caller's `stillCurrent`, and re-reads the index under
 * the lock before it accepts any result. `loadHeroTrailers` also records a batch status on every
 * exit path.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ScopedDnsPolicy
import com.zennoza.player.ScopedHttpLimits
import com.zennoza.player.ScopedHttpTransport
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

class CatalogApiClient {
    companion object {
        /**
         * Single monitor for every read of `menus`, `entries` and `origins` in these methods; each
         * locked section begins with `requireCatalogSnapshotLocked` so the reads belong to the
         * session's snapshot.
         */
        private val lock = Object()

        @Volatile
        private var menus: Map<String, PlayerMenu> = emptyMap()

        /**
         * Indexed items keyed either by kind plus numeric id or by the item itself; a text id that
         * does not parse as a Long never reaches this map.
         */
        private val entries =
            ConcurrentHashMap<CatalogCacheKey, ContentItem>()

        /**
         * Per item, the origins it was indexed from; episode artwork only considers origins whose
         * `access` is empty and resolves them to menus by `groupId`.
         */
        private val origins =
            ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()

        private val artwork = CatalogArtworkStore()

        /**
         * Callbacks run after `artwork.remember` reports a change; iteration works on a snapshot,
         * so observers may be added or removed while notifications run.
         */
        private val artworkObservers =
            CopyOnWriteArraySet<() -> Unit>()
    }

    internal fun artworkForVisible(
        targets: List<VisibleArtworkTarget>,
        stillCurrent: () -> Boolean) {
        // `stillCurrent` is checked here, after the network call and again inside the final locked
        // section, so a request the caller has abandoned never writes to the artwork store.
        if (targets.isEmpty() || !stillCurrent()) return
        // At most four targets, all sharing account, snapshot and group; breaking either rule
        // makes `require` throw `IllegalArgumentException`.
        require(targets.size <= 4)
        val firstTarget = targets.first()
        require(targets.all {
            it.account == firstTarget.account &&
                it.snapshot == firstTarget.snapshot &&
                it.group == firstTarget.group
        })
        val targetSession = scopedSession(firstTarget.account)
        // A session whose scope or policy generation differs from the target's, or that has no
        // gateway token, ends the call quietly with nothing fetched.
        if (targetSession.scope != firstTarget.scope ||
            targetSession.policyGeneration != firstTarget.policy ||
            targetSession.value.gatewayToken.isNullOrBlank()) return
        val fingerprint: String
        val sideA = synchronized(lock) {
            requireCatalogSnapshotLocked(targetSession)
            // A target is kept only if its id parses as a Long, the indexed item matches its
            // identity, it has no images yet and it is a curation candidate in the group; for
            // example ids "12" and "abc" leave at most the item with id 12.
            val candidates = targets.mapNotNull { target ->
                val item = target.item.id.toLongOrNull()
                    ?.let { entries[catalogCacheKey(target.item.kind, it)] }
                    ?.takeIf { matchesNativeArtworkIdentity(target.item, it) }
                if (item == null || artwork.hasImages(item)) return@mapNotNull null
                curationCandidate(item, firstTarget.group)
                    ?.let { item to it }
            }
            // Taken in the same locked section as the candidates, so the fingerprint describes the
            // same menus the candidates were built from.
            fingerprint = catalogFingerprint(
                menus.values.toString())
            candidates
        }
        if (sideA.isEmpty() || !stillCurrent()) return
        val sideB = CatalogCurationClient.loadVisibleArtwork(
            firstTarget.account,
            firstTarget.group,
            sideA.map { it.second },
            fingerprint)
        // The session could change while the lock was released for the request, so it is checked
        // again before any result is kept.
        requireActiveCatalogSession(targetSession)
        if (!stillCurrent()) return
        val changed = synchronized(lock) {
            requireCatalogSnapshotLocked(targetSession)
            // Uses the map lookup and not the cached `item`, so an entry that was replaced or
            // renamed during the request is dropped instead of receiving the artwork.
            val current = sideA.mapNotNull { (item, _) ->
                // Re-read the indexed item so only entries that still match
                // the requested identity are remembered.
                entries[catalogCacheKey(item)]?.takeIf {
                    contentKind(it) == contentKind(item) &&
                        it.name == item.name &&
                        it.year == item.year &&
                        curationCandidate(
                            it,
                            firstTarget.group,
                        ) != null
                }
            }
            // `&&` short-circuits, so `remember` is never called once the caller is no longer
            // current.
            stillCurrent() && artwork.remember(
                current,
                sideB)
        }
        // Each observer runs inside `runCatching`, so one throwing callback does not stop the rest
        // from being notified.
        if (changed) artworkObservers.forEach { notify ->
            runCatching { notify() }
        }
    }

    fun loadEpisodeArtwork(
        token: String,
        item: CatalogItem,
        details: SeriesDetails,
        requestedSeason: Int,
    ): SeriesDetails {
        // The selection is captured before any work and compared by `requireSelection` after the
        // network call.
        val selection = P2Runtime.selectionIdentity(token)
        val session = scopedSession(token)
        val episodeRequest = episodeArtworkCandidates(
            details,
            requestedSeason)
        if (episodeRequest.isEmpty() ||
            details.id != item.id ||
            item.kind != "series") return details
        // `synchronized` is inline, so each `return details` inside it returns from the whole
        // function and leaves the details unchanged.
        val resolved = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            val itemId = item.id.toLongOrNull()
                ?: return details
            val indexed =
                entries[catalogCacheKey("series", itemId)]
                    ?: return details
            if (contentKind(indexed) != "series" ||
                indexed.restricted ||
                indexed.name != item.title ||
                indexed.year != item.providerYear
            ) return details
            // Rebuilds the episode request from the indexed seasons and compares string forms, so
            // artwork is only asked for episodes the index itself knows for this season.
            val iOsCandidates =
                episodeArtworkCandidates(SeriesDetails(
                    item.id,
                    item.title,
                    seasons(indexed),
                ), requestedSeason)
            if (iOsCandidates.map { it.toString() } !=
                episodeRequest.map { it.toString() }
            ) return details
            // Picks the first menu reachable through an origin with empty access in which the item
            // is a curation candidate.
            val menu = origins[catalogCacheKey(indexed)]
                .orEmpty()
                .asSequence()
                .filter { it.access.isEmpty() }
                .mapNotNull { menus[it.groupId] }
                .firstOrNull {
                    curationCandidate(indexed, it.id) != null
                } ?: return details
            val candidate = curationCandidate(indexed, menu.id)
                ?: return details
            Triple(indexed, menu, candidate)
        }
        // A second locked section, so the snapshot is required again before the fingerprint is
        // read.
        val fingerprint = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            catalogFingerprint(menus.values.toString())
        }
        val episodes = CatalogCurationClient.loadEpisodeArtwork(
            token,
            resolved.second.id,
            resolved.third,
            episodeRequest,
            fingerprint)
        P2Runtime.requireSelection(token, selection)
        requireActiveCatalogSession(session)
        return synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            // Re-read native metadata before accepting artwork.
            val nativeCurrent =
                entries[catalogCacheKey(resolved.first)]
            // If the native metadata changed during the request or the item lost its curation
            // candidate, the episode artwork is discarded.
            if (!sameNativeCatalogMetadataInput(
                    nativeCurrent,
                    resolved.first) ||
                curationCandidate(
                    resolved.first,
                    resolved.second.id,
                ) == null
            ) return details
            mergeEpisodeArtwork(
                details,
                requestedSeason,
                episodes)
        }
    }

    internal fun loadHeroTrailers(
        token: String,
        home: GroupHome,
        items: List<CatalogItem>,
        snapshot: CatalogUiSnapshot,
    ): HeroTrailerBatchResult {
        // Recorded count is capped at five; seven items record 5, an empty list records 0.
        val requested = items.size.coerceIn(0, 5)
        val eligible = eligibleHeroTrailerSelection(home, items)
        if (!eligible) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.INELIGIBLE)
            return HeroTrailerBatchResult()
        }
        if (!uiSnapshotMatches(token, snapshot)) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SNAPSHOT_STALE)
            return HeroTrailerBatchResult()
        }
        // Every exception is rethrown after a `SESSION_UNAVAILABLE` or `TRANSPORT_FAILED` record,
        // so callers still see the failure.
        val session = try {
            scopedSession(token)
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SESSION_UNAVAILABLE)
            throw caught
        }
        if (session.value.gatewayToken.isNullOrBlank()) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.GATEWAY_UNAVAILABLE)
            return HeroTrailerBatchResult()
        }
        // All or nothing: if the group's menu is missing or is not a curation menu, or any item
        // fails its lookup, the result is null; three items with one non-numeric id give two
        // candidates, `takeIf` fails and the status is `REQUEST_INVALID`.
        val curationItems = try {
            synchronized(lock) {
                requireCatalogSnapshotLocked(session)
                // Only a curation menu of the visible group qualifies.
                val menu = menus[home.groupId]
                    ?: return@synchronized null
                if (!isCurationMenu(menu)) return@synchronized null
                items.mapNotNull { summary ->
                    val itemId = summary.id.toLongOrNull()
                        ?: return@mapNotNull null
                    val current = entries[
                        catalogCacheKey(summary.kind, itemId)]
                        ?: return@mapNotNull null
                    if (contentKind(current) != summary.kind ||
                        !matchesNativeArtworkIdentity(summary, current)) {
                        return@mapNotNull null
                    }
                    curationCandidate(current, menu.id)
                }.takeIf { it.size == items.size }
                    ?.toList()
            }
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SESSION_UNAVAILABLE)
            throw caught
        }
        if (curationItems == null) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.REQUEST_INVALID)
            return HeroTrailerBatchResult()
        }
        val body = JSONObject()
            .put("groupId", home.groupId)
            .put("items", JSONArray(curationItems))
        // The request body is limited to 8,000 UTF-8 bytes; larger bodies are rejected before any
        // network use.
        if (body.toString().toByteArray(
                Charsets.UTF_8).size > 8_000) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.REQUEST_INVALID)
            return HeroTrailerBatchResult()
        }
        try {
            requireActiveCatalogSession(session)
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SESSION_UNAVAILABLE)
            throw caught
        }
        // `REQUESTED` is recorded before the transport call, and every later record carries
        // `networkStarted = true`.
        recordHeroTrailerBatch(
            eligible,
            requested,
            HeroTrailerBatchStatus.REQUESTED,
            networkStarted = true)
        val response = try {
            ScopedHttpTransport.forContext(P2Runtime.context)
                .request(
                    "${"https://catalog-gateway.example"
                        .trimEnd('/')}/v1/catalog/hero-trailers",
                    ScopedDnsPolicy.gateway(),
                    "POST",
                    mapOf("Authorization" to
                        "Bearer ${session.value.gatewayToken}"),
                    body,
                    ScopedHttpLimits(
                        2_000,
                        3_000,
                        5_000,
                        8_000,
                        8_000))
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.TRANSPORT_FAILED,
                networkStarted = true)
            throw caught
        }
        // As in the other methods, the session is checked again once the response arrives.
        try {
            requireActiveCatalogSession(session)
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SESSION_UNAVAILABLE,
                networkStarted = true)
            throw caught
        }
        if (response.status !in 200..299) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.HTTP_REJECTED,
                networkStarted = true)
            return HeroTrailerBatchResult()
        }
        // The UI snapshot is compared both before and after the request, so trailers for a screen
        // that has since changed are dropped.
        if (!uiSnapshotMatches(token, snapshot)) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SNAPSHOT_STALE,
                networkStarted = true)
            return HeroTrailerBatchResult()
        }
        val parsed = try {
            JSONObject(response.text)
        } catch (_: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.RESPONSE_INVALID,
                networkStarted = true)
            return HeroTrailerBatchResult()
        }
        val trailerArray =
            parsed.optJSONArray("trailers")
        // A missing `trailers` array or one with more than five entries counts as
        // `RESPONSE_INVALID` before any parsing of entries.
        if (trailerArray == null ||
            trailerArray.length() > 5) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.RESPONSE_INVALID,
                networkStarted = true)
            return HeroTrailerBatchResult()
        }
        val trailers = parseHeroTrailerResponse(
            parsed,
            items,
        )
        recordHeroTrailerBatch(
            eligible,
            requested,
            if (trailers.isEmpty())
                HeroTrailerBatchStatus.EMPTY
            else
                HeroTrailerBatchStatus.READY,
            networkStarted = true,
            trailersReturned = trailers.size)
        // The second argument is true when fewer trailers came back than items were sent; four
        // items and three trailers give true.
        return HeroTrailerBatchResult(
            trailers,
            trailers.size < items.size,
            true)
    }
}
