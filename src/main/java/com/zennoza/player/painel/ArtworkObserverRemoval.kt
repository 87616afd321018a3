package com.zennoza.player.painel

private class ArtworkObserverRemoval(private val listener: () -> Unit) : () -> Unit {
    override fun invoke() {
        CatalogApiClient.artworkObservers.remove(listener)
    }
}
