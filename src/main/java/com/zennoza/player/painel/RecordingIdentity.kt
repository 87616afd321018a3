/*
 * Identifies a recording by channel, program and start time, joined into key.
 */
package com.zennoza.player.painel

data class RecordingIdentity(
    val channelId: Long,
    val programId: String,
    val startTimeMs: Long
) {
    val key: String
        get() = "recording:$channelId:$programId:$startTimeMs"
}
