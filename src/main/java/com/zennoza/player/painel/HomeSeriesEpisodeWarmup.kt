/*
 * Callback run with a home result, which it ignores. While its generation is still current, it
 * warms episode snapshots for up to 12 series items from the latest highlights. runCatching
 * swallows failures of the session check and the warming.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerMenu

internal class HomeSeriesEpisodeWarmup(private val homeGeneration: Long, private val client: CatalogApiClient, private val scoped: CatalogApiClient.ScopedSession, private val group: PlayerMenu, private val highlights: List<ContentItem>) : (CatalogUiResult<GroupHome>) -> Unit {
    override fun invoke(it: CatalogUiResult<GroupHome>) {
        if (CatalogApiClient.homeWorkGeneration.get() != homeGeneration) return
        runCatching {
            CatalogApiClient.requireActiveCatalogSession(scoped)
            client.warmEpisodeSnapshots(
                scoped,
                group,
                latestCatalogHomeItems(highlights).filter { contentKind(it) == "series" }.take(12)
            )
        }
    }
}
