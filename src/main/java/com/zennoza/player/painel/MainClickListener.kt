/*
 * Serves as the click listener for eight different views, with kind choosing which MainActivity
 * handler receives the click together with the clicked view. target and arg carry the two objects
 * each handler needs, such as the search field and its clear button, or the activity and an
 * episode row.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import kotlin.jvm.internal.Ref

/**
 * Handles a view click with one of several actions, chosen by [kind].
 */
class MainClickListener(
    val target: Any?,
    val kind: Int,
    val arg: Any?,
) : View.OnClickListener {
    /**
     * Each branch's bare cast of target narrows it for the call that follows and throws at once if
     * the listener was built with the wrong pairing; any kind above 6, or below 0, goes to
     * invokeChannelClick with an Function0 as arg.
     */
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                target as MainActivity.SearchEditText
                val clearSearch = arg as ImageButton
                MainActivity.onClearSearchClick(target, clearSearch, v)
            }
            1 -> {
                target as MainActivity.EditorialHeroView
                val activity = arg as MainActivity
                MainActivity.EditorialHeroView.onHeroClick(target, activity, v)
            }
            2 -> {
                target as CatalogItem
                val activity = arg as MainActivity
                MainActivity.FeatureCard.onCardClick(target, activity, v)
            }
            3 -> {
                target as MainActivity
                val episodeRow = arg as MainActivity.SeriesEpisodeRow
                MainActivity.SeriesEpisodeRow.invokeEpisodeClick(target, episodeRow, v)
            }
            4 -> {
                target as MainActivity
                val panel = arg as MainActivity.VodInformationPanel
                MainActivity.VodInformationPanel.invokeVodPlay(target, panel, v)
            }
            5 -> {
                MainActivity.onSeasonClick(target as Ref.ObjectRef<*>, arg as SeriesSeason, v)
            }
            6 -> {
                target as LiveChannelPreviewView
                val item = arg as Button
                MainActivity.onPreviewButtonClick(target, item, v)
            }
            else -> {
                target as MainActivity
                val catalogItemClickListener = arg as () -> Unit
                MainActivity.invokeChannelClick(target, catalogItemClickListener, v)
            }
        }
    }
}
