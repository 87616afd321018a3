/*
 * Pairs the deduplicated recent and featured title lists for the shelves.
 */
package com.zennoza.player.painel

internal data class EditorialShelves(val recent: List<CatalogItem>, val featured: List<CatalogItem>)
