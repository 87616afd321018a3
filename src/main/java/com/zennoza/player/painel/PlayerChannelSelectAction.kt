/*
 * Handles a tap on one quality row of a catalog live channel. When the row is not the channel
 * already playing, it checks the live-playback burst wait, saves the choice into the shared
 * navigation refs and panel cache, then restarts playback. Tapping the playing row does nothing.
 */
package com.zennoza.player.painel

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class PlayerChannelSelectAction(
    private val channel: CatalogItem,
    private val current: CatalogItem,
    private val activity: MainActivity,
    private val group: MainActivity.LiveChannelGroup,
    private val session: AppSession,
    private val playerHome: Ref.ObjectRef<CatalogNavigationSnapshot?>,
    private val activeFavorites: Ref.BooleanRef,
    private val activeTile: Ref.ObjectRef<CatalogTile?>,
    private val activeChannels: Ref.ObjectRef<List<CatalogItem>>,
    private val panelCache: LinkedHashMap<String, MainActivity.LiveCategoryCacheEntry>,
) : () -> Unit {
    override fun invoke() {
        if (channel.id != current.id) {
            val burstRemainingMs = activity.livePlaybackBurstRemainingMs()
            // A positive remaining wait blocks the switch and shows a toast with the seconds from
            // retrySeconds. Nothing is saved or released in that case.
            if (burstRemainingMs > 0L) {
                Toast.makeText(activity, "Aguarde ${activity.retrySeconds(burstRemainingMs)}s antes de trocar o canal novamente.", Toast.LENGTH_SHORT).show()
                return
            }
            // The whole group's channels are stored as the active list, so the saved navigation
            // state keeps every quality of this channel.
            persistPlayerCatalogSelection(
                playerHome = playerHome,
                activity = activity,
                activeFavorites = activeFavorites,
                activeTile = activeTile,
                activeChannels = activeChannels,
                panelCache = panelCache,
                item = channel,
                channels = group.channels
            )
            // The current player is released before playItem starts the chosen channel.
            activity.releasePlayer()
            activity.playItem(session, channel)
        }
    }
}
