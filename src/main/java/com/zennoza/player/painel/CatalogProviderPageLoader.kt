/*
 * Deferred loader for one page of items at address. It passes the session's service token, the
 * captured page number, the preview flag and the optional timeout straight to loadPage.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal class CatalogProviderPageLoader(private val address: String, private val scoped: CatalogApiClient.ScopedSession, private val safePage: Int, private val preview: Boolean, private val timeoutMs: Int?) : () -> List<ContentItem> {
    override fun invoke(): List<ContentItem> {
        return P2Runtime.api.loadPage(address, scoped.value.service.token, safePage, preview, timeoutMs)
    }
}
