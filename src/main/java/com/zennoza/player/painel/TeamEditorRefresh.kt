/*
 * Rebuilds the selected-teams list inside the editor and updates its counter. When the list is
 * empty it shows a hint that choosing teams is optional. Otherwise it adds one 48dp row per team,
 * each with a remove action. Each remove action is given the same renderSelected reference, which
 * it calls after removing a team. The reference is read at click time, so it can be assigned after
 * the rows are built.
 */
package com.zennoza.player.painel

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class TeamEditorRefresh(
    private val selectedHost: LinearLayout,
    private val selected: MutableList<FavoriteTeam>,
    private val activity: MainActivity,
    private val selectedTitle: TextView,
    private val maximum: Int,
    private val session: AppSession,
    private val renderSelected: `Ref`.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Clearing all views first keeps repeated calls from stacking duplicate rows.
        selectedHost.removeAllViews()
        if (selected.isEmpty()) {
            selectedHost.addView(
                activity.bodyText(
                    "Nenhum time escolhido. Esta etapa e opcional.",
                    12f,
                    MainActivity.Colors.mutedLight,
                ).apply { setPadding(activity.dp(3), activity.dp(8), activity.dp(3), activity.dp(5)) },
            )
        } else selected.forEach { team ->
            selectedHost.addView(
                activity.favoriteTeamRow(
                    session,
                    team,
                    "Remover",
                    RemoveTeamAction(selected, renderSelected, team),
                ),
                activity.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(48)).apply { topMargin = activity.dp(4) },
            )
        }
        // With two teams chosen and a maximum of 3, this reads "(2/3)". The limit is only
        // displayed here, not enforced.
        selectedTitle.text = "Escolhidos (${selected.size}/$maximum)"
    }
}
