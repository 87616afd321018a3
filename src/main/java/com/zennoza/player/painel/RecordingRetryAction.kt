/*
 * Releases the current player and plays the same recorded programme again.
 */
package com.zennoza.player.painel

internal class RecordingRetryAction(
    private val activity: MainActivity,
    private val session: AppSession,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        activity.releasePlayer(false)
        activity.playItem(session, item)
    }
}
