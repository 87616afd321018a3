/*
 * Holds one favorite team's identity and display data, with football as the default sport.
 */
package com.zennoza.player.painel

data class FavoriteTeam(
    val id: String,
    val name: String,
    val logoPath: String?,
    val country: String? = null,
    val sport: String = "football",
)
