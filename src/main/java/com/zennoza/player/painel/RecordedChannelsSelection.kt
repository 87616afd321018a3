/*
 * Snapshot of a request number, profile, category and group, compared by isCurrent against
 * supplied values.
 */
package com.zennoza.player.painel

data class RecordedChannelsSelection(
    val request: Int,
    val profile: String,
    val category: String,
    val group: String
) {
    /**
     * True only when all four fields match, ready and active are true and error is null; a null
     * profile or group never matches.
     */
    fun isCurrent(
        otherRequest: Int,
        otherProfile: String?,
        otherCategory: String,
        otherGroup: String?,
        ready: Boolean,
        active: Boolean,
        error: String?
    ): Boolean {
        return request == otherRequest && profile == otherProfile && category == otherCategory &&
            group == otherGroup && ready && active && error == null
    }
}
