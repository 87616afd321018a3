/*
 * Lays out a VOD item's details. Position 0 is an information panel, and each later position is a
 * feature card for one of the item's vodOptions. The count is vodOptions plus one, so option i
 * sits at position i + 1. Cards have a fixed poster grid height set from columns, get the session
 * token at bind time, and are recycled when their holders are reused.
 */
package com.zennoza.player.painel

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class VodDetailsGridAdapter(
    private val item: CatalogItem,
    private val activity: MainActivity,
    private val session: AppSession,
    private val columns: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = item.vodOptions.size + 1

    /**
     * View type 0 builds the panel; type 1 builds a card.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            return object : RecyclerView.ViewHolder(activity.VodInformationPanel(session, item).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = activity.dp(12) }
            }) {}
        }
        val card = activity.FeatureCard(activity, false, MainActivity.Colors.accent, true).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                activity.dp(activity.posterGridCardHeightDp(columns))
            ).apply { setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3)) }
        }
        return activity.BrowseItemHolder(card)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The panel's holder is not a BrowseItemHolder, so it is skipped. Position 3 binds
        // vodOptions[2].
        if (holder is MainActivity.BrowseItemHolder) holder.card.bind(item.vodOptions[position - 1],
            session.token)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Only card holders need recycling; the panel is left as is.
        if (holder is MainActivity.BrowseItemHolder) holder.card.recycle()
    }
}
