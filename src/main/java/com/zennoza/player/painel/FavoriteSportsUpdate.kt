/*
 * Merges a sport's edited team list back into the full favorites list and reopens the sports
 * editor.
 */
package com.zennoza.player.painel

internal class FavoriteSportsUpdate(
    private val allSelected: MutableList<FavoriteTeam>,
    private val activity: MainActivity,
    private val session: AppSession,
    private val onSaved: (List<FavoriteTeam>) -> Unit,
    private val sport: String,
) : (List<FavoriteTeam>) -> Unit {
    override fun invoke(updated: List<FavoriteTeam>) {
            // Every team of this sport is dropped first, so teams removed in the editor disappear.
            // Teams of other sports keep their places.
            allSelected.removeAll(FavoriteSportMatcher(sport)); allSelected.addAll(updated)
            activity.showFavoriteSportsEditor(session, allSelected, onSaved)
    }
}
