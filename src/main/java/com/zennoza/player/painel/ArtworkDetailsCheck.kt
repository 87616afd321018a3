/*
 * Asks the shared artwork store whether a member has details, optionally probing.
 */
package com.zennoza.player.painel

internal object ArtworkDetailsCheck : (CatalogItem, Boolean) -> Boolean {
    override fun invoke(member: CatalogItem, allowProbe: Boolean): Boolean =
        CatalogApiClient.artwork.hasDetails(member, allowProbe)
}
