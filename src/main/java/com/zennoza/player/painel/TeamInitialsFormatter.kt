/*
 * Uses the first character of a team name as its initials.
 */
package com.zennoza.player.painel

internal object TeamInitialsFormatter : (String) -> CharSequence {
    override fun invoke(team: String): CharSequence =
        team.take(1)
}
