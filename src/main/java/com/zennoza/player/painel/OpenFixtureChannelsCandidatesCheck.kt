/*
 * True only while the activity's sports channel lookup counter still equals the value captured for
 * this request.
 */
package com.zennoza.player.painel

internal class OpenFixtureChannelsCandidatesCheck(
    private val activity: MainActivity,
    private val request: Long
) : () -> Boolean {
    override fun invoke(): Boolean = activity.sportsChannelLookupRequest.get() == request
}
