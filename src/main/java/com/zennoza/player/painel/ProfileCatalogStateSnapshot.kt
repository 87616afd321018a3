/*
 * Snapshot of catalog state: cached entries and their origin sets keyed by CatalogCacheKey, menus
 * by string, and unlocked identifiers.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerMenu

data class ProfileCatalogStateSnapshot(
    val entries: Map<CatalogCacheKey, ContentItem>,
    val origins: Map<CatalogCacheKey, Set<ProfileCatalogOriginSnapshot>>,
    val menus: Map<String, PlayerMenu>,
    val unlocked: Set<String>,
)
