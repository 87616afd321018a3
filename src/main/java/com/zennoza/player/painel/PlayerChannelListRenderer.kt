/*
 * Builds the channel list for the live player menu and passes it to showRows. Each call marks the
 * channels surface as active, picks a heading, and then lists either catalog channels grouped by
 * name, favorites one per row, or the sports match channel names grouped. Favorites mode, the
 * active tile and the channel list live in Ref holders that the row actions share, so any change
 * they make shows on the next render.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap

/**
 * Implements (Boolean) -> Unit so it can sit in a shared renderer holder and be called by other
 * actions; the flag says whether the scroll position resets.
 */
internal class PlayerChannelListRenderer(
    private val activeMenuSurface: Ref.ObjectRef<LivePlayerMenuSurface?>,
    private val activity: MainActivity,
    private val activeFavorites: Ref.BooleanRef,
    private val activeTile: Ref.ObjectRef<CatalogTile?>,
    private val sportsCurrent: String?,
    private val session: AppSession,
    private val sportsContext: MainActivity.SportsPlaybackContext?,
    private val sportsNames: List<String>,
    private val activeChannels: Ref.ObjectRef<List<CatalogItem>>,
    private val renderCategories: Ref.ObjectRef<(() -> Unit)?>,
    private val renderSportsQualities: Ref.ObjectRef<((MainActivity.ChannelVariantGroup) -> Unit)?>,
    private val current: CatalogItem,
    private val renderCatalogQualities: Ref.ObjectRef<((MainActivity.LiveChannelGroup) -> Unit)?>,
    private val playerHome: Ref.ObjectRef<CatalogNavigationSnapshot?>,
    private val panelCache: LinkedHashMap<String, MainActivity.LiveCategoryCacheEntry>,
    private val renderGeneration: Ref.IntRef,
    private val heading: TextView,
    private val pinnedNavigation: FrameLayout,
    private val rows: LinearLayout,
    private val globalBack: View,
    private val favoriteAction: View,
    private val panel: LinearLayout,
    private val scroll: ScrollView
) : (Boolean) -> Unit {
    override fun invoke(resetScroll: Boolean) {
        activeMenuSurface.element = LivePlayerMenuSurface.CHANNELS
        activity.activeLiveQuickMenuSurface = LivePlayerMenuSurface.CHANNELS
        // Favorites win over the tile, and a tile with a null title gives an empty heading instead
        // of a fallback; with no tile, a known sports channel gives "Canais do jogo", otherwise
        // "Categoria atual".
        val titleText = if (activeFavorites.element) "FAVORITOS" else activeTile.element?.let { it.title ?: "" } ?: if (sportsCurrent != null) "Canais do jogo" else "Categoria atual"
        val rowList = mutableListOf<View>()
        // The header row is always added first, so a rowList size of 1 later means no channel rows
        // were added.
        rowList.add(activity.playerLiveMenuRow(session, titleText, if (sportsContext != null) "Escolher canal da partida" else "Trocar categoria", null, activeFavorites.element, header = true, onSelect = SportsCategoryBackAction(sportsContext, activity, session, sportsNames, renderCategories)).apply {
            sportsContext?.let { contentDescription = "Escolher canal da partida: ${it.title}" }
        })
        // The sports list is used only when no tile is active, favorites is off and sportsCurrent
        // is set, so sportsCurrent is non-null in the else branch.
        if (activeTile.element != null || activeFavorites.element || sportsCurrent == null) {
            // Each favorite becomes a one-item group, so favorites keep separate rows instead of
            // being merged by groupLiveChannels.
            val channels = if (activeFavorites.element) activeChannels.element.map { MainActivity.LiveChannelGroup(it.title, listOf(it)) }
                else activity.groupLiveChannels(activeChannels.element)
            channels.forEach { group ->
                val isCurrent = group.channels.any { it.id == current.id }
                // Prefers the playing channel, then one with a current program, then the first
                // channel; in a group of three where only the second is airing, the second is
                // shown.
                val display = group.channels.firstOrNull { it.id == current.id } ?: group.channels.firstOrNull { it.currentProgram != null } ?: group.channels.firstOrNull()
                val rowTitle = if (activeFavorites.element) display?.title ?: group.title else group.title
                val sub = when {
                    isCurrent -> "EM REPRODUCAO"
                    // For favorites, a non-blank streamQuality is shown; otherwise a label is
                    // derived from the title.
                    activeFavorites.element && display != null -> display.streamQuality?.takeIf { it.isNotBlank() } ?: activity.channelQualityLabel(display.title)
                    else -> activity.liveChannelGroupSummary(group.channels)
                }
                rowList.add(activity.playerLiveMenuRow(session, rowTitle, sub, display?.imagePath, selected = isCurrent, item = liveChannelArtworkItem(group.channels, display?.id), onSelect = CatalogChannelSelectAction(activeFavorites, renderCatalogQualities, group, display, current, activity, session, playerHome, activeTile, activeChannels, panelCache)))
            }
        } else {
            activity.groupSportsChannels(sportsNames, false).forEach { group ->
                val isCurrent = group.channels.any { activity.normalizeMenuText(it) == activity.normalizeMenuText(sportsCurrent) }
                // The first match catalog item whose canonical name is in this group supplies the
                // image and artwork; when none matches, both are null.
                val matched = sportsContext?.catalogItems?.firstOrNull { activity.canonicalSportsChannelName(it.title) in group.channels }
                rowList.add(activity.playerLiveMenuRow(session, group.title, if (isCurrent) "EM REPRODUCAO" else group.channels.map { activity.liveChannelVariantLabel(it) }.distinct().joinToString(" / "), matched?.imagePath, selected = isCurrent, item = matched, onSelect = SportsQualitiesOpenAction(renderSportsQualities, group)))
            }
        }
        // Only the header is present, so a disabled hint row is added in place of an empty list.
        if (rowList.size == 1) rowList.add(activity.playerLiveMenuRow(session, "Nenhum canal nesta categoria", "Escolha outra categoria", null, enabled = false))
        // Without a reset, keep focus on the row of the channel that is playing
        val selectedIndex = if (!resetScroll) rowList.indexOfFirst { it.contentDescription?.toString()?.startsWith("Canal atual:") == true }.coerceAtLeast(0) else 0
        activity.showRows(renderGeneration, heading, pinnedNavigation, rows, activity, globalBack, favoriteAction, panel, scroll, "CANAIS", rowList, selectedIndex)
    }
}
