/*
 * Records which request, account, epoch, profile and category a refresh was started for, so its
 * result can be checked against the current state.
 */
package com.zennoza.player.painel

internal data class CatalogNavigationRefreshSelection(
    val requestId: Int,
    val accountKey: String,
    val selectionEpoch: Long,
    val profileId: String,
    val categoryKey: String
) {
    /**
     * Because the stored fields are non-null, null arguments never match, and an invalid
     * navigation state rejects the result.
     */
    fun isCurrent(
        requestId: Int,
        accountKey: String?,
        selectionEpoch: Long?,
        profileId: String?,
        currentCategoryKey: String,
        navigationValid: Boolean
    ): Boolean =
        navigationValid &&
            this.requestId == requestId &&
            this.accountKey == accountKey &&
            selectionEpoch != null &&
            this.selectionEpoch == selectionEpoch &&
            this.profileId == profileId &&
            categoryKey == currentCategoryKey
}
