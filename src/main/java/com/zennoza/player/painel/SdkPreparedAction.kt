/*
 * Records an SDK prepare in the history with false, but only when no destination was reported.
 */
package com.zennoza.player.painel

class SdkPreparedAction(
    private val hasDestination: Boolean,
    private val history: ChannelOpenHistory
) : () -> Unit {

    override fun invoke() {
        if (!hasDestination) {
            history.sdkPrepared(false)
        }
    }
}
