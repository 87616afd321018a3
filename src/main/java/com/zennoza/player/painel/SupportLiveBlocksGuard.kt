package com.zennoza.player.painel

private class SupportLiveBlocksGuard(private val scoped: CatalogApiClient.ScopedSession) : () -> Unit {
    override fun invoke() {
        CatalogApiClient.requireActiveCatalogSession(scoped)
    }
}
