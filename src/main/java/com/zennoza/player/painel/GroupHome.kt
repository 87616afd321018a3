/*
 * Bundles what a group's home screen shows: its title, appearance, hero, featured and recent
 * items, and category tiles, plus two readiness flags.
 */
package com.zennoza.player.painel

data class GroupHome(
    val groupId: String,
    val title: String,
    val appearance: GroupAppearance,
    val hero: List<CatalogItem>,
    val featured: List<CatalogItem>,
    val categories: List<CatalogTile>,
    val recent: List<CatalogItem> = emptyList(),
    val previewPending: Boolean = false,
    val heroTrailerSelectionReady: Boolean = false,
)
