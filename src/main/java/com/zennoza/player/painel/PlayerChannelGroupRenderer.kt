/*
 * Builds the quality panel for a catalog live channel group: a back row followed by one row per
 * channel variant, each wired to a PlayerChannelSelectAction. The constructor's refs and cache are
 * shared with the other panel actions and passed through unchanged, so a selection updates the
 * state the rest of the menu reads. After the rows are built, showRows receives the panel views
 * and the row to focus first.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PlayerChannelGroupRenderer(
    private val activeMenuSurface: Ref.ObjectRef<LivePlayerMenuSurface?>,
    private val activity: MainActivity,
    private val session: AppSession,
    private val renderChannels: Ref.ObjectRef<((Boolean) -> Unit)?>,
    private val current: CatalogItem,
    private val playerHome: Ref.ObjectRef<CatalogNavigationSnapshot?>,
    private val activeFavorites: Ref.BooleanRef,
    private val activeTile: Ref.ObjectRef<CatalogTile?>,
    private val activeChannels: Ref.ObjectRef<List<CatalogItem>>,
    private val panelCache: LinkedHashMap<String, MainActivity.LiveCategoryCacheEntry>,
    private val renderGeneration: Ref.IntRef,
    private val heading: TextView,
    private val pinnedNavigation: FrameLayout,
    private val rows: LinearLayout,
    private val globalBack: View,
    private val favoriteAction: View,
    private val panel: LinearLayout,
    private val scroll: ScrollView,
) : (MainActivity.LiveChannelGroup) -> Unit {
    override fun invoke(group: MainActivity.LiveChannelGroup) {
        // Both the shared ref and the activity field are set to QUALITIES, so the panel's other
        // handlers and the activity see the same menu surface.
        activeMenuSurface.element = LivePlayerMenuSurface.QUALITIES
        activity.activeLiveQuickMenuSurface = LivePlayerMenuSurface.QUALITIES
        // Rows are added in display order, back row first and then the channels, and that order is
        // what the focus index below depends on.
        val items = mutableListOf<Any>()
        // The back row calls the channel-list renderer through SportsChannelsBackAction, using the
        // shared renderChannels ref.
        items += activity.playerLiveMenuRow(
            session,
            "Voltar para canais",
            group.title,
            null,
            onSelect = SportsChannelsBackAction(renderChannels)
        )
        // The playing channel is matched by id. Its row is marked selected and shows EM REPRODUCAO
        // in place of the group title.
        group.channels.forEach { channel ->
            items += activity.playerLiveMenuRow(
                session,
                activity.liveChannelVariantLabel(channel.title),
                if (channel.id == current.id) "EM REPRODUCAO" else group.title,
                channel.imagePath,
                selected = channel.id == current.id,
                item = channel,
                onSelect = PlayerChannelSelectAction(
                    channel = channel,
                    current = current,
                    activity = activity,
                    group = group,
                    session = session,
                    playerHome = playerHome,
                    activeFavorites = activeFavorites,
                    activeTile = activeTile,
                    activeChannels = activeChannels,
                    panelCache = panelCache
                )
            )
        }
        // Row 0 is the back row, so the playing channel sits one below its list index.
        val selectedQualityIndex = group.channels.indexOfFirst { it.id == current.id }.takeIf { it >= 0 }
        // If the playing channel is at list index 2, row 3 gets the initial focus. If it is
        // absent, indexOfFirst gives -1, takeIf turns that into null, and focus falls back to row
        // 1, the first channel.
        val initialQualityIndex = selectedQualityIndex?.let { it + 1 } ?: 1
        // The same shared views and renderGeneration counter go to showRows, along with the
        // QUALIDADE title, the built rows and the starting row.
        activity.showRows(renderGeneration, heading, pinnedNavigation, rows, activity, globalBack, favoriteAction, panel, scroll, "QUALIDADE", items, initialQualityIndex)
    }
}
