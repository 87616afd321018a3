/*
 * Adapts SportsChannelPolicy.groupKey into a function that maps a channel title to its group key.
 */
package com.zennoza.player.painel

internal class SwitchLiveChannelGroupKeyReference(
    private val receiver: SportsChannelPolicy
) : (String) -> String {
    override fun invoke(title: String) =
        receiver.groupKey(title)
}
