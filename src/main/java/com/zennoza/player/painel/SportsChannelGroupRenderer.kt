/*
 * Builds the quality panel for a sports channel group, where channels are plain names rather than
 * catalog items. The playing signal is found by comparing normalized names with sportsCurrent.
 * Images and items come from matching names in the playback context's catalog. The rows and the
 * starting focus are then passed to showRows together with the shared panel views.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SportsChannelGroupRenderer(
    private val activeMenuSurface: Ref.ObjectRef<LivePlayerMenuSurface?>,
    private val activity: MainActivity,
    private val session: AppSession,
    private val renderChannels: Ref.ObjectRef<((Boolean) -> Unit)?>,
    private val sportsCurrent: String?,
    private val sportsContext: MainActivity.SportsPlaybackContext?,
    private val renderGeneration: Ref.IntRef,
    private val heading: TextView,
    private val pinnedNavigation: FrameLayout,
    private val rows: LinearLayout,
    private val globalBack: View,
    private val favoriteAction: View,
    private val panel: LinearLayout,
    private val scroll: ScrollView,
) : (MainActivity.ChannelVariantGroup) -> Unit {
    override fun invoke(group: MainActivity.ChannelVariantGroup) {
        // As in the catalog panel, both the shared ref and the activity field switch to QUALITIES.
        activeMenuSurface.element = LivePlayerMenuSurface.QUALITIES
        activity.activeLiveQuickMenuSurface = LivePlayerMenuSurface.QUALITIES
        val items = mutableListOf<Any>()
        items += activity.playerLiveMenuRow(
            session,
            "Voltar para canais",
            group.title,
            null,
            onSelect = SportsChannelsBackAction(renderChannels)
        )
        // A null sportsCurrent compares as an empty string after normalization, so normally no row
        // is marked as playing.
        group.channels.forEach { channelName ->
            val selected = activity.normalizeMenuText(channelName) == activity.normalizeMenuText(sportsCurrent.orEmpty())
            // The catalog item is looked up by canonical title. Without a context, or when nothing
            // matches, the item is null and the row has no image.
            val item = sportsContext?.catalogItems?.firstOrNull { activity.canonicalSportsChannelName(it.title) == channelName }
            items += activity.playerLiveMenuRow(
                session,
                activity.liveChannelVariantLabel(channelName),
                if (selected) "EM REPRODUCAO" else group.title,
                item?.imagePath,
                selected = selected,
                item = item,
                onSelect = SportsChannelSelectAction(
                    active = selected,
                    activity = activity,
                    name = channelName,
                    session = session
                )
            )
        }
        // Row 0 is the back row, so the playing signal sits one below its list index.
        val selectedQualityIndex = group.channels.indexOfFirst {
            // This uses the same normalized comparison as the selected flag, so the focused row is
            // the one marked EM REPRODUCAO.
            activity.normalizeMenuText(it) == activity.normalizeMenuText(sportsCurrent.orEmpty())
        }.takeIf { it >= 0 }
        // If the playing signal is the first name, focus goes to row 1. If no name matches, -1
        // becomes null and focus falls back to row 1.
        val initialQualityIndex = selectedQualityIndex?.let { it + 1 } ?: 1
        activity.showRows(renderGeneration, heading, pinnedNavigation, rows, activity, globalBack, favoriteAction, panel, scroll, "QUALIDADE", items, initialQualityIndex)
    }
}
