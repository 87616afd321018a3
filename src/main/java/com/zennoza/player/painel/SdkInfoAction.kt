/*
 * Passes the captured buffer percent, download rate and HLS last-connection seconds, any of which
 * may be null, to the history.
 */
package com.zennoza.player.painel

class SdkInfoAction(
    private val history: ChannelOpenHistory,
    private val bufferPercent: Long?,
    private val downloadRate: Long?,
    private val hlsLastConnectionSeconds: Long?
) : () -> Unit {

    override fun invoke() {
        history.sdkInfo(bufferPercent, downloadRate, hlsLastConnectionSeconds)
    }
}
