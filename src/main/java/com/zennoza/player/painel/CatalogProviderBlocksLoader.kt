/*
 * Deferred loader that fetches the content blocks at address using the session's service token. A
 * null timeoutMs is passed through to loadBlocks unchanged.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock

internal class CatalogProviderBlocksLoader(private val address: String, private val scoped: CatalogApiClient.ScopedSession, private val timeoutMs: Int?) : () -> List<ContentBlock> {
    override fun invoke(): List<ContentBlock> {
        return P2Runtime.api.loadBlocks(address, scoped.value.service.token, timeoutMs)
    }
}
