/*
 * One row of the editorial home below the hero: its title and the titles or tiles it shows. The
 * home keeps each row with its view, so a refreshed home redraws only the rows that changed.
 */
package com.zennoza.player.painel

data class CatalogRow(
    val title: String,
    val items: List<CatalogItem>,
    val tiles: List<CatalogTile> = emptyList(),
)
