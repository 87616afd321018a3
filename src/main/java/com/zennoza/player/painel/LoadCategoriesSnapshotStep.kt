package com.zennoza.player.painel

import com.zennoza.player.PlayerMenu

/**
 * Warmup step run with the categories snapshot.
 *
 * The scoped session is copied with the snapshot's revision and the provider blocks are
 * loaded. For the sports provider limit, the permitted sports blocks are registered and their
 * first pages are warmed. Afterwards the public catalog preview pages are warmed. Every warmup
 * first checks that the catalog session is still active and stops once the lookup budget
 * gives no further timeout; failures of single warmups are ignored.
 */
internal class LoadCategoriesSnapshotStep(
    private val scoped: CatalogApiClient.ScopedSession,
    private val snapshot: CatalogUiSnapshot,
    private val apiClient: CatalogApiClient,
    private val next: MutableMap<String, PlayerMenu>,
) : (Int) -> Unit {
        override fun invoke(providerLimit: Int) {
            // Tagging the copy with snapshot.revision ties every request below to this snapshot
            // rather than to the scoped session's own revision.
            val loadSession = scoped.copy(
                policyGeneration = snapshot.revision,
            )
            val providerPages = apiClient.providerBlocks(loadSession, providerLimit)
            // Only the exact limit 2000 enables sports. Any other value, e.g. 500, leaves the list
            // empty, so the registration and sports warmup loops run zero times.
            val sportsBlocks = if (providerLimit == 2000) {
                permittedSportsCatalogBlocks(providerPages, next.values.toList())
            } else emptyList()
            for (sports in sportsBlocks) {
                // Registers each block with its already loaded items first. The warmup loop later
                // registers the same block again with the page it fetches.
                apiClient.registerSportsCatalogBlock(loadSession, sports, sports.block.items)
            }
            val sportsWarmupBudget = CatalogLookupBudget(
                milliseconds = 4000L,
                maximumRequests = 2,
                maximumRequestMs = 1000L,
            )
            for (warmup in sportsCatalogPageWarmups(sportsBlocks.map { it.block })) {
                // Never convert a stale waiter into a new network request after reset.
                CatalogApiClient.requireActiveCatalogSession(loadSession)
                // A null timeout ends the loop outright, and later warmups are never tried. A
                // failure inside runCatching skips only the current one.
                val timeout = sportsWarmupBudget.nextTimeoutMs() ?: break
                // A failed warmup is skipped; the remaining ones still run.
                apiClient.runCatching {
                    val sourceBlocks = providerPage(
                        session = loadSession,
                        url = warmup.href,
                        pageNumber = 1,
                        timeoutMs = timeout,
                    )
                    // Several sports entries can share one href; every matching entry is
                    // re-registered with the same fetched page.
                    sportsBlocks.filter { it.block.href == warmup.href }
                        .forEach { sports ->
                            apiClient.registerSportsCatalogBlock(loadSession, sports, sourceBlocks)
                        }
                }
            }
            val previewWarmups = publicCatalogPreviewWarmups(
                sectionId = providerLimit,
                blocks = providerPages,
                menus = next.values,
            )
            val previewWarmupBudget = CatalogLookupBudget(
                milliseconds = 4000L,
                maximumRequests = 2,
                maximumRequestMs = 2000L,
            )
            for (warmup in previewWarmups) {
                CatalogApiClient.requireActiveCatalogSession(loadSession)
                val timeout = previewWarmupBudget.nextTimeoutMs() ?: break
                // The fetched result is discarded; the call is made only for its effect inside
                // apiClient.
                runCatching {
                    apiClient.providerPage(
                        session = loadSession,
                        url = warmup.href,
                        pageNumber = 1,
                        stable = true,
                        timeoutMs = timeout,
                    )
                }
            }
        }
}
