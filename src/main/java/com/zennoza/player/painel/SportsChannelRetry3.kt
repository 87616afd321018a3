/*
 * Retry action that calls openSportsChannel again with the same session, canonical name and
 * optional required quality.
 */
package com.zennoza.player.painel

private class SportsChannelRetry3(
    private val activity: MainActivity,
    private val session: AppSession,
    private val canonicalName: String,
    private val requiredQuality: String?
) : () -> Unit {
    override fun invoke() {
        activity.openSportsChannel(session, canonicalName, requiredQuality)
    }
}
