/*
 * Holds one sports match as plain data: kickoff, status, league, both teams and channel lists,
 * plus optional result fields and an override flag that defaults to false.
 */
package com.zennoza.player.painel

data class SportsFixture(
    val sport: String,
    val id: String,
    val kickoff: String,
    val statusCode: String,
    val statusLabel: String,
    val statusGroup: String,
    val minute: Int?,
    val league: String,
    val country: String,
    val home: SportsTeam,
    val away: SportsTeam,
    val providers: List<String>,
    val broadcasters: List<String>,
    val winnerId: String? = null,
    val resultDetail: String? = null,
    val resultRound: String? = null,
    val channelsOverridden: Boolean = false
) {
}
