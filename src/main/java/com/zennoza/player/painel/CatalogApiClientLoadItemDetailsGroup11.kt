/*
 * Predicate that holds exactly when the origin's access value is empty.
 */
package com.zennoza.player.painel

internal object CatalogApiClientLoadItemDetailsGroup11 : (CatalogApiClient.Companion.Origin) -> Boolean { override fun invoke(it: CatalogApiClient.Companion.Origin): Boolean = it.access.isEmpty() }
