/*
 * Releases the current player and replays the same item, passing requiredQuality to playItem
 * (a blank quality lets the item choose).
 */
package com.zennoza.player.painel

internal class RetryPlaybackWithQuality(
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
