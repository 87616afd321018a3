/*
 * Pairs a navigation refresh action with an optional destination key.
 */
package com.zennoza.player.painel

internal data class CatalogNavigationRefreshDecision(
    val action: CatalogNavigationRefreshAction,
    val destinationKey: String? = null
)
