/*
 * Deferred action that runs loadRecordedChannelsCheckCurrent with the captured isCurrent check and
 * session.
 */
package com.zennoza.player.painel

private class CatalogApiClientLoadRecordedChannelsDiscovered3(private val isCurrent: () -> Boolean, private val scoped: CatalogApiClient.ScopedSession) : () -> Unit {
    override fun invoke() {
        CatalogApiClient.loadRecordedChannelsCheckCurrent(isCurrent, scoped)
    }
}
