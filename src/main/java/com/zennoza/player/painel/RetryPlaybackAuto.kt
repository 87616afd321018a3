/*
 * Releases the current player and replays the same item without a quality argument.
 */
package com.zennoza.player.painel

internal class RetryPlaybackAuto(
  private val activity: MainActivity,
  private val session: AppSession,
  private val item: CatalogItem,
) : () -> Unit {
  override fun invoke() {
    activity.releasePlayer(false)
    activity.playItem(session, item)
  }
}
