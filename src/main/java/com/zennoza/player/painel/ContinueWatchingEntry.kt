/*
 * Pairs a catalog item with its saved progress and optional episode details.
 */
package com.zennoza.player.painel

data class ContinueWatchingEntry(
    val item: CatalogItem,
    val progress: PlaybackProgress,
    val episodeTitle: String?,
    val episodeContainerExtension: String?
)
