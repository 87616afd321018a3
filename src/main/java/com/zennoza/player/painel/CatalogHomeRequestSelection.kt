/*
 * Identifies a catalog home request. A result counts as current only while the activity is alive
 * and the request id, profile and category key all match.
 */
package com.zennoza.player.painel

internal data class CatalogHomeRequestSelection(
    val requestId: Int,
    val profileId: String,
    val categoryKey: String,
) {
    fun isCurrent(
        requestId: Int,
        profileId: String?,
        currentCategoryKey: String,
        activityAlive: Boolean,
    ): Boolean = activityAlive &&
        requestId == this.requestId &&
        profileId == this.profileId &&
        currentCategoryKey == categoryKey
}
