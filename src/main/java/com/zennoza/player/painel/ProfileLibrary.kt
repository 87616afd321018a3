/*
 * Holds saved and recent catalog items; contains matches saved entries only, by id and kind.
 */
package com.zennoza.player.painel

data class ProfileLibrary(
    val saved: List<CatalogItem> = emptyList(),
    val recent: List<CatalogItem> = emptyList(),
    val generation: Long = 1L
) {
    fun contains(item: CatalogItem): Boolean = saved.any { it.id == item.id && it.kind == item.kind }
}
