package com.zennoza.player.painel

private class CachedLiveFavoriteResolver(private val current: Boolean) : (CatalogItem) -> CatalogItem? {
    override fun invoke(reference: CatalogItem): CatalogItem? {
        val identity = parseCatalogItemIdentity(reference.id)
        return if (!current ||
                identity == null ||
                !CatalogApiClient.accessibleItem(identity.contentId, "live")) {
            null
        } else {
            CatalogApiClient.cached(reference.id, "live")
        }
    }
}
