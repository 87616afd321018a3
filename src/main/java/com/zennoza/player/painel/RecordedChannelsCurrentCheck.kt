/*
 * Deferred action that runs the catalog's current-request check (searchSportsChannelsCheckCurrent)
 * with the captured isCurrent check and session.
 */
package com.zennoza.player.painel

internal class RecordedChannelsCurrentCheck(private val isCurrent: () -> Boolean, private val scoped: CatalogApiClient.ScopedSession) : () -> Unit {
    override fun invoke() {
        CatalogApiClient.searchSportsChannelsCheckCurrent(isCurrent, scoped)
    }
}
