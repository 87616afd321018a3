/*
 * Converts the wire-format DNS result and reports the SDK start to the history.
 */
package com.zennoza.player.painel

class SdkStartedAction(
    private val history: ChannelOpenHistory,
    private val dnsResult: String
) : () -> Unit {

    override fun invoke() {
        history.sdkStarted(ChannelOpenDnsResult.fromWire(dnsResult))
    }
}
