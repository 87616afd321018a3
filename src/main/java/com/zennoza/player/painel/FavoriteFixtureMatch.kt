/*
 * One fixture of the day that involves a profile's favorite teams, as the favorite-fixtures
 * endpoint reports it.
 */
package com.zennoza.player.painel

data class FavoriteFixtureMatch(
    val profileId: String,
    val profileName: String,
    val favoriteTeamNames: List<String>,
    val fixture: SportsFixture
)
