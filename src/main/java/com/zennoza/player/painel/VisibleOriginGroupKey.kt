/*
 * Uses an origin's group as its grouping key.
 */
package com.zennoza.player.painel

internal object VisibleOriginGroupKey : (CatalogApiClient.Companion.Origin) -> String {
    override fun invoke(origin: CatalogApiClient.Companion.Origin): String = origin.group
}
