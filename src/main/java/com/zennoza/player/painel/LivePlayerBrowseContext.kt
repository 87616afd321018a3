/*
 * Bundles a category key, optional group and tile, favorites flag and channels for live browsing.
 */
package com.zennoza.player.painel

data class LivePlayerBrowseContext(
    val categoryKey: String,
    val homeGroupId: String?,
    val tile: CatalogTile?,
    val favorites: Boolean,
    val channels: List<CatalogItem>
)
