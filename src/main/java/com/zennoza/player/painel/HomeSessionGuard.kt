package com.zennoza.player.painel

private class HomeSessionGuard(
        private val scoped: CatalogApiClient.ScopedSession,
        private val homeGeneration: Long
) : () -> Unit {
    override fun invoke() {
        requireCurrentHome(scoped, homeGeneration)
    }
}
