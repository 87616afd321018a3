/*
 * Removes one team from the selected list and redraws it.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class RemoveTeamAction(
    private val selected: MutableList<FavoriteTeam>,
    private val renderSelected: `Ref`.ObjectRef<() -> Unit>,
    private val team: FavoriteTeam,
) : () -> Unit {
    override fun invoke() {
        // Every entry sharing the team's id is removed, duplicates included. The renderer must
        // already be assigned, or the !! throws.
        selected.removeAll(TeamIdMatcher(team)); renderSelected.element!!.invoke()
    }
}
