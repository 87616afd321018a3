/*
 * Rules for which catalog items count as editorial titles, and how those titles split into recent
 * and featured shelves.
 */
package com.zennoza.player.painel

internal fun editorialHomeHasTitles(home: GroupHome): Boolean =
    (home.hero + home.featured + home.recent).any(::isEditorialTitle)

private fun isEditorialTitle(item: CatalogItem) = item.kind in listOf("vod", "series") && !item.id.isBlank()

private fun editorialKey(item: CatalogItem) = "${item.kind}:${item.id}"

internal fun editorialHomeShowsPreparation(home: GroupHome) = home.previewPending && !editorialHomeHasTitles(home)

internal fun editorialShelves(home: GroupHome): EditorialShelves {
    val recent = home.recent.filter(::isEditorialTitle).distinctBy(::editorialKey)
    val recentKeys = recent.map(::editorialKey).toSet()
    // Featured drops anything already on the recent shelf, so a title appears on at most one
    // shelf.
    val featured = home.featured
        .filter { isEditorialTitle(it) && editorialKey(it) !in recentKeys }
        .distinctBy(::editorialKey)
    return EditorialShelves(recent, featured)
}
