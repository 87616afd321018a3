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
     * the listener was built with the wrong pairing; any kind above 6, or below 0, runs the
     * Function0 in arg (a channel's click).
     */
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                target as MainActivity.SearchEditText
                arg as ImageButton
                target.setText("")
            }
            1 -> {
                target as MainActivity.EditorialHeroView
                val activity = arg as MainActivity
                target.item?.let { MainActivity.onCatalogItemClick(activity, target.session, it, false, v) }
            }
            2 -> {
                target as CatalogItem
                val activity = arg as MainActivity
                activity.sessionStore.load()?.let { MainActivity.onCatalogItemClick(activity, it, target, false, v) }
            }
            3 -> {
                target as MainActivity
                val episodeRow = arg as MainActivity.SeriesEpisodeRow
                MainActivity.onEpisodeClick(target, episodeRow.session, episodeRow.item, episodeRow.episode, v)
            }
            4 -> {
                target as MainActivity
                val panel = arg as MainActivity.VodInformationPanel
                target.playItem(panel.session, panel.item)
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                (target as Ref.ObjectRef<(SeriesSeason) -> Unit>).element(arg as SeriesSeason)
            }
            6 -> {
                target as LiveChannelPreviewView
                arg as Button
                target.toggleSound()
            }
            else -> {
                target as MainActivity
                val catalogItemClickListener = arg as () -> Unit
                catalogItemClickListener()
            }
        }
    }
}
