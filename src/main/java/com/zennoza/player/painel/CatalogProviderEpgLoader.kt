/*
 * Deferred loader for the EPG programs at address, authenticated with the session's service token.
 * Unlike the block and page loaders, it passes no timeout.
 */
package com.zennoza.player.painel

import com.zennoza.player.ProviderEpgProgram

internal class CatalogProviderEpgLoader(private val address: String, private val scoped: CatalogApiClient.ScopedSession) : () -> List<ProviderEpgProgram> {
    override fun invoke(): List<ProviderEpgProgram> {
        return P2Runtime.api.loadEpg(address, scoped.value.service.token)
    }
}
