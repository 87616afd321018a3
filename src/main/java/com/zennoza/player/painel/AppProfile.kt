/*
 * Describes a user profile with its color, favorite teams and sync flag.
 */
package com.zennoza.player.painel

data class AppProfile(
    val id: String,
    val name: String,
    val color: String,
    val favoriteTeams: List<FavoriteTeam> = emptyList(),
    val awaitingSync: Boolean = false,
)
