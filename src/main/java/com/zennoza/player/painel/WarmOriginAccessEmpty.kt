/*
 * Accepts only origins whose access collection is empty.
 */
package com.zennoza.player.painel

internal object WarmOriginAccessEmpty : (CatalogApiClient.Companion.Origin) -> Boolean {
    override fun invoke(origin: CatalogApiClient.Companion.Origin): Boolean = origin.access.isEmpty()
}
