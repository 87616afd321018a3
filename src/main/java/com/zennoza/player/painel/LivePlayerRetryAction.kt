/*
 * Releases the current player and opens the same live channel again, in the quality it was asked
 * in (a blank quality lets the channel choose).
 */
package com.zennoza.player.painel

internal class LivePlayerRetryAction(
    private val activity: MainActivity,
    private val session: AppSession,
    private val item: CatalogItem,
    private val requiredQuality: String,
) : () -> Unit {
    override fun invoke() {
        activity.releasePlayer(false)
        activity.playItem(session, item, requiredQuality.ifBlank { null })
    }
}
