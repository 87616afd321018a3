/*
 * Holds one numbered page of catalog items and whether more pages follow.
 */
package com.zennoza.player.painel

data class CatalogPage(
    val items: List<CatalogItem>,
    val page: Int,
    val hasMore: Boolean
)
