/*
 * Reports the SDK acknowledgement to the channel-open history when invoked.
 */
package com.zennoza.player.painel

class SdkAcknowledgedAction(
    private val history: ChannelOpenHistory
) : () -> Unit {

    override fun invoke() {
        history.sdkAcknowledged()
    }
}
