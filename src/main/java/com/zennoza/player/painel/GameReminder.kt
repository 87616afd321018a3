/*
 * Describes one kickoff reminder for a profile: fixture, teams, kickoff time and viewing options.
 */
package com.zennoza.player.painel

data class GameReminder(
    val profileId: String,
    val fixtureId: String,
    val kickoffEpochMs: Long,
    val home: String,
    val away: String,
    val providers: List<String>,
    val broadcasters: List<String>,
)
