/*
 * Holds one guide programme for a channel, timed in milliseconds, with an optional id, description
 * and playback address.
 */
package com.zennoza.player

data class ProviderEpgProgram(
    val channelId: Long,
    val title: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val programId: String = "",
    val description: String = "",
    val playbackAddress: String = "",
) {
    /**
     * Prints only the channel, the times and whether a playback address is set, leaving out the
     * title, description and address.
     */
    override fun toString(): String {
        return "ProviderEpgProgram(" +
            "channelId=$channelId, " +
            "startTimeMs=$startTimeMs, " +
            "endTimeMs=$endTimeMs, " +
            "playable=${playbackAddress.isNotEmpty()})"
    }
}
