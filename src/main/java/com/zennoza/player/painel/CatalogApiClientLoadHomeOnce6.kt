/*
 * Builds the final home for one menu group as a deferred job that returns the assembled result, or
 * null when anything throws. When any catalog source has section id 3000 or 4000, it fetches
 * preview items for up to 8 tiles that have a link but no items. Each public item is recorded,
 * stored under "groupId:blockId" in the shared tile map and appended to highlights, and an early
 * partial home is published once. It then loads artwork metadata for at most 120 recent
 * highlights, assembles the home with that metadata and marks whether a hero trailer was selected.
 * Generation and session checks run between stages, so a superseded load stops before publishing.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.MenuSource
import com.zennoza.player.PlayerMenu
import org.json.JSONObject

private class CatalogApiClientLoadHomeOnce6(private val catalogSources: List<MenuSource>, private val resolved: LinkedHashMap<String, Triple<*, ContentBlock, Boolean>>, private val tileItems: MutableMap<String, List<ContentItem>>, private val group: PlayerMenu, private val highlights: MutableList<ContentItem>, private val initial: CatalogUiResult<GroupHome>, private val onPublication: ((CatalogUiResult<GroupHome>, Boolean) -> Unit)?, private val startedAtMs: Long, private val client: CatalogApiClient, private val scoped: CatalogApiClient.ScopedSession, private val homeGeneration: Long, private val tiles: List<CatalogTile>) : () -> CatalogUiResult<GroupHome>? {
    override fun invoke(): CatalogUiResult<GroupHome>? {
        // Aborts once the session has ended or a newer home load has started.
        fun requireCurrentHome() {
            CatalogApiClient.requireActiveCatalogSession(scoped)
            if (CatalogApiClient.homeWorkGeneration.get() != homeGeneration) {
                throw InterruptedException("Home superseded")
            }
        }
        // Any Exception thrown inside the try, including the InterruptedException from
        // requireCurrentHome, lands in the catch below, so callers get null instead of an error.
        return try {
            requireCurrentHome()
            // Both counters stay 0 when no source matches, and they are only reported in the hero
            // selection log.
            var sampledNativePages = 0
            var completedNativePages = 0
            if (catalogSources.any { it.sectionId in setOf(3000, 4000) }) {
                val lookupBudget = CatalogLookupBudget(
                    8000L,
                    8
                )
                // Tiles that still need a lookup: not restricted, with a link and no items yet.
                val blockingTiles = resolved.filterValues { result ->
                    !result.third &&
                        !result.second.href.isBlank() &&
                        result.second.items.isEmpty()
                }
                // Counts every qualifying tile, even those beyond the 8 that are fetched, so it
                // can exceed completedNativePages.
                sampledNativePages = blockingTiles.size
                var nativePreviewPublished = false
                // The loop ends early once the budget returns no timeout. Each fetched tile gets
                // whatever timeout nextTimeoutMs returns at that point.
                for ((blockId, result) in blockingTiles.entries.take(8)) {
                    requireCurrentHome()
                    val timeoutMs = lookupBudget.nextTimeoutMs() ?: break
                    val block = result.second
                    // This local shadows the tileItems field, which is why the shared map is
                    // written through this.tileItems below. The third lambda builds a label such
                    // as "g1:b7:/movies" for group g1, block b7 and href /movies.
                    val tileItems = optionalCatalogPreview(
                        {
                            client.loadHomeOnceConditionedPreviewItems(
                                scoped,
                                block,
                                timeoutMs
                            )
                        },
                        { requireCurrentHome() },
                        { "${group.id}:$blockId:${block.href}" }
                    )
                    // Restricted items are dropped before they are remembered, stored or added to
                    // highlights.
                    val publicItems = tileItems.filterNot { it.restricted }
                    completedNativePages += 1
                    publicItems.forEach {
                        CatalogApiClient.remember(
                            scoped,
                            it,
                            group.id + ":" + blockId,
                            group,
                            false
                        )
                    }
                    // Uses the same "groupId:blockId" key that the remember calls above received.
                    this.tileItems[group.id + ":" + blockId] = publicItems
                    highlights.addAll(publicItems)
                    // Publish the first non-empty preview while the initial home is still pending.
                    if (initial.value.previewPending && !nativePreviewPublished && publicItems.isNotEmpty()) {
                        // Checked again right before publishing, because the fetch above may have
                        // run long enough for a newer load to start.
                        requireCurrentHome()
                        onPublication?.invoke(
                            CatalogApiClient.loadHomeOnceAssembled(
                                scoped,
                                highlights,
                                tiles,
                                group,
                                this.tileItems
                            ),
                            false
                        )
                        nativePreviewPublished = true
                    }
                }
            }
            // Reached directly when no source matched the section ids, in which case highlights
            // holds only what the caller supplied.
            requireCurrentHome()
            val recentHighlights = nativeRecentItems(
                latestCatalogHomeItems(highlights),
                System.currentTimeMillis()
            ).take(120)
            DiagnosticLog.record(
                "info",
                "catalog_novelty_evidence",
                JSONObject().put(
                    "message",
                    catalogNoveltyEvidenceMessage(recentHighlights, System.currentTimeMillis())
                )
            )
            // The elapsed time is only meaningful if startedAtMs was taken from System.nanoTime()
            // divided by 1,000,000, the clock used here.
            DiagnosticLog.record(
                "info",
                "catalog_home_stage",
                JSONObject().put(
                    "message",
                    catalogHomeTimingMessage(
                        "preview",
                        System.nanoTime() / 1_000_000L - startedAtMs,
                        recentHighlights.size
                    )
                )
            )
            // Metadata is requested only for the trimmed recentHighlights, not for every
            // highlight.
            val metadata = client.loadArtworkMetadata(
                scoped,
                group,
                recentHighlights,
                true
            )
            // Checked after the metadata call, so a stale load neither assembles nor returns a
            // home.
            requireCurrentHome()
            DiagnosticLog.record(
                "info",
                "catalog_home_stage",
                JSONObject().put(
                    "message",
                    catalogHomeTimingMessage(
                        "metadata",
                        System.nanoTime() / 1_000_000L - startedAtMs,
                        recentHighlights.size
                    )
                )
            )
            // Unlike the preview publication, this assembly passes the metadata. Here tileItems is
            // the field again, since the loop's local is out of scope.
            val currentHome = CatalogApiClient.loadHomeOnceAssembled(
                scoped,
                highlights,
                tiles,
                group,
                tileItems,
                metadata
            )
            val ready = finalizedHeroTrailerSelection(currentHome.value, metadata)
            // coerceIn only bounds the logged values. completedNativePages already stays within 8
            // because of take(8).
            DiagnosticLog.record(
                "info",
                "catalog_hero_selection",
                JSONObject()
                    .put("ready", ready)
                    .put("curationAccepted", validHeroTrailerCuration(metadata))
                    .put("sampledPages", sampledNativePages.coerceIn(0, 1000))
                    .put("completedPages", completedNativePages.coerceIn(0, 8))
            )
            currentHome.copy(
                value = currentHome.value.copy(
                    heroTrailerSelected = ready
                )
            )
        } catch (e: Exception) {
            // Only when the initial result still has its preview pending does the failure path
            // publish the highlights and tiles gathered so far.
            initial.takeIf { it.value.previewPending }?.let {
                // runCatching swallows any failure of the session check or the assembly, so errors
                // here do not escape the catch block.
                runCatching {
                    CatalogApiClient.requireActiveCatalogSession(scoped)
                    // Publishes only if no newer load has started; a superseded load skips the
                    // publication silently.
                    if (CatalogApiClient.homeWorkGeneration.get() == homeGeneration) {
                        onPublication?.invoke(
                            CatalogApiClient.loadHomeOnceAssembled(
                                scoped,
                                highlights,
                                tiles,
                                group,
                                tileItems
                            ),
                            false
                        )
                    }
                }
            }
            // Null is returned on every failure path, whether or not a partial home was published.
            null
        }
    }
}
