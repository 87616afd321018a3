/*
 * Adapts the activity's liveChannelGroupKey into a function that maps a group name to its key.
 */
package com.zennoza.player.painel

internal class SwitchLiveChannelTargetGroupKeyReference(
    private val receiver: MainActivity
) : (String) -> String {
    override fun invoke(group: String) =
        receiver.liveChannelGroupKey(group)
}
