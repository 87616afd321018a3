/*
 * Handles a tap on a catalog channel row, and the outcome depends on whether the favorites mode is
 * active. In favorites it switches playback straight to that channel, using the same burst wait,
 * saved selection and player restart as the quality action. Otherwise it opens the group's quality
 * panel through the stored renderer.
 */
package com.zennoza.player.painel

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class CatalogChannelSelectAction(
    private val activeFavorites: Ref.BooleanRef,
    private val renderCatalogQualities: Ref.ObjectRef<((MainActivity.LiveChannelGroup) -> Unit)?>,
    private val group: MainActivity.LiveChannelGroup,
    private val channelItem: CatalogItem?,
    private val current: CatalogItem,
    private val activity: MainActivity,
    private val session: AppSession,
    private val playerHome: Ref.ObjectRef<CatalogNavigationSnapshot?>,
    private val activeTile: Ref.ObjectRef<CatalogTile?>,
    private val activeChannels: Ref.ObjectRef<List<CatalogItem>>,
    private val panelCache: LinkedHashMap<String, MainActivity.LiveCategoryCacheEntry>,
) : () -> Unit {
    override fun invoke() {
        // activeFavorites is read at tap time, so the branch follows whatever mode the shared ref
        // holds when the row is selected.
        if (activeFavorites.element) {
            // In favorites the row plays the channel directly instead of opening its qualities.
            channelItem?.takeIf { it.id != current.id }?.let { selectedChannel ->
                val burstRemainingMs = activity.livePlaybackBurstRemainingMs()
                // A null channelItem, or one equal to current, skips everything silently.
                // Otherwise a positive burst wait shows the toast and returns before any state
                // changes.
                if (burstRemainingMs > 0L) {
                    Toast.makeText(activity, "Aguarde ${activity.retrySeconds(burstRemainingMs)}s antes de trocar o canal novamente.", Toast.LENGTH_SHORT).show()
                    return
                }
                // Only the chosen channel is saved as the channel list, unlike the quality action,
                // which saves the whole group.
                persistPlayerCatalogSelection(
                    playerHome = playerHome,
                    activity = activity,
                    activeFavorites = activeFavorites,
                    activeTile = activeTile,
                    activeChannels = activeChannels,
                    panelCache = panelCache,
                    item = selectedChannel,
                    channels = listOf(selectedChannel)
                )
                // The old player is released before the new item plays.
                activity.releasePlayer()
                activity.playItem(session, selectedChannel)
            }
        } else {
            // Outside favorites the group opens through the stored quality renderer. This throws
            // if renderCatalogQualities was never set.
            val render = renderCatalogQualities.element
                ?: throw UninitializedPropertyAccessException("lateinit property renderCatalogQualities has not been initialized")
            render(group)
        }
    }
}
