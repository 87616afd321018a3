/*
 * Predicate that matches favorite teams by id alone, regardless of their other fields.
 */
package com.zennoza.player.painel

internal class TeamIdMatcher(private val team: FavoriteTeam) : (FavoriteTeam) -> Boolean {
    override fun invoke(it: FavoriteTeam): Boolean = it.id == team.id
}
