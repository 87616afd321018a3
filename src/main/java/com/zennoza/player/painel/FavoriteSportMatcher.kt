/*
 * Predicate that matches favorite teams belonging to one sport, for use with removeAll.
 */
package com.zennoza.player.painel

internal class FavoriteSportMatcher(private val sport: String) : (FavoriteTeam) -> Boolean {
    override fun invoke(it: FavoriteTeam): Boolean = it.sport == sport
}
