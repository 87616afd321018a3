/*
 * Pairs a profile library read owner with a catalog UI snapshot.
 */
package com.zennoza.player.painel

internal data class LiveFavoriteArtworkScope(
    val owner: ProfileLibraryReadOwner,
    val catalog: CatalogUiSnapshot,
)
