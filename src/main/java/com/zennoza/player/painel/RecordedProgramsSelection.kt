package com.zennoza.player.painel

data class RecordedProgramsSelection(
    val request: Int,
    val catalogRequest: Int,
    val epgRequest: Int,
    val profile: String,
    val category: String,
    val tile: String?,
    val channel: String
) {
    /**
     * True only when all seven fields match exactly and ready and active are both true; tile
     * matches when both are null.
     */
    fun isCurrent(
        otherRequest: Int,
        otherCatalogRequest: Int,
        otherEpgRequest: Int,
        otherProfile: String?,
        otherCategory: String,
        otherTile: String?,
        otherChannel: String?,
        ready: Boolean,
        active: Boolean
    ): Boolean {
        return request == otherRequest && catalogRequest == otherCatalogRequest &&
            epgRequest == otherEpgRequest && profile == otherProfile &&
            category == otherCategory && tile == otherTile && channel == otherChannel &&
            ready && active
    }
}
