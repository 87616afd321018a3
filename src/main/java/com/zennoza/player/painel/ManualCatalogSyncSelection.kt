/*
 * Records the request counters, profile and category captured when a manual sync selection was
 * made.
 */
package com.zennoza.player.painel

/**
 * Identifies one category selection made during a manual catalog synchronization.
 */
data class ManualCatalogSyncSelection(
    val request: Int,
    val profile: String,
    val category: String,
    val catalogRequest: Int
) {
    /**
     * True only while manual sync mode is on and all four captured values still match; a null
     * current profile never matches.
     */
    fun isCurrent(
        currentRequest: Int,
        currentProfile: String?,
        category: String,
        currentCatalogRequest: Int,
        manualSyncMode: Boolean
    ): Boolean = manualSyncMode &&
        request == currentRequest &&
        profile == currentProfile &&
        this.category == category &&
        catalogRequest == currentCatalogRequest
}
