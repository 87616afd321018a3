/*
 * Maps an origin to the menu stored under its group in CatalogApiClient.menus, or null when there
 * is none.
 */
package com.zennoza.player.painel

import com.zennoza.player.PlayerMenu

internal object CatalogApiClientLoadItemDetailsGroup12 : (CatalogApiClient.Companion.Origin) -> PlayerMenu? { override fun invoke(it: CatalogApiClient.Companion.Origin): PlayerMenu? = CatalogApiClient.menus[it.group] }
