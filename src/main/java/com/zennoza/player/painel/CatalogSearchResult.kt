/*
 * Holds search items and whether a failure left them partial.
 */
package com.zennoza.player.painel

internal data class CatalogSearchResult(
    val items: List<CatalogItem>,
    val partial: Boolean = false
)
