package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem

private class HomeItemsLoader(
        private val client: CatalogApiClient,
        private val scoped: CatalogApiClient.ScopedSession,
        private val block: ContentBlock,
        private val timeout: Int
) : () -> List<ContentItem> {
    override fun invoke(): List<ContentItem> =
            client.providerPage(scoped, block.href, 1, true, timeout)
}
