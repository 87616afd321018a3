/*
 * Maps a group id to its live-channel group key through the activity.
 */
package com.zennoza.player.painel

class LiveChannelGroupKeyReference(
    private val activity: MainActivity
) : (String) -> String {

    override fun invoke(groupId: String): String = activity.liveChannelGroupKey(groupId)
}
