/*
 * Predicate that holds exactly when the origin's access value is empty.
 */
package com.zennoza.player.painel

internal object PublicCatalogOrigin : (CatalogApiClient.Companion.Origin) -> Boolean { override fun invoke(it: CatalogApiClient.Companion.Origin): Boolean = it.access.isEmpty() }
