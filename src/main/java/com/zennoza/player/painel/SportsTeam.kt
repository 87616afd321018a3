/*
 * Holds one team's id, name, and an optional logo path and score.
 */
package com.zennoza.player.painel

data class SportsTeam(val id: String, val name: String, val logoPath: String?, val score: Int?)
