/*
 * Reports whether warmed episode snapshots for the given generation are still current for this
 * session.
 */
package com.zennoza.player.painel

internal class EpisodeSnapshotsCurrent(
    private val generation: Long,
    private val client: CatalogApiClient,
    private val scoped: CatalogApiClient.ScopedSession,
) : () -> Boolean {
    override fun invoke(): Boolean =
        CatalogApiClient.episodeWorkCurrent(generation, client, scoped)
}
