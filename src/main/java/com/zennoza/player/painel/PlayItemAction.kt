/*
 * Captures a session, item and optional required quality, and plays that item through the activity
 * when invoked.
 */
package com.zennoza.player.painel

class PlayItemAction(
    private val activity: MainActivity,
    private val session: AppSession,
    private val item: CatalogItem,
    private val requiredQuality: String?
) : () -> Unit {

    override fun invoke() {
        activity.playItem(session, item, requiredQuality)
    }
}
