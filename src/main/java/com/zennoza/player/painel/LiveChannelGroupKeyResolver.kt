/*
 * Exposes the activity's liveChannelGroupKey as a (String) -> String function value.
 */
package com.zennoza.player.painel

private class LiveChannelGroupKeyResolver(private val receiver: MainActivity) : (String) -> String {
    override fun invoke(channelGroup: String): String = receiver.liveChannelGroupKey(channelGroup)
}
