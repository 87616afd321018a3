/*
 * Retry action that reopens the sports channel with the same canonical name and required quality,
 * which may be null.
 */
package com.zennoza.player.painel

private class SportsChannelRetry1(
    private val activity: MainActivity,
    private val session: AppSession,
    private val canonicalName: String,
    private val requiredQuality: String?
) : () -> Unit {
    override fun invoke() {
        activity.openSportsChannel(session, canonicalName, requiredQuality)
    }
}
