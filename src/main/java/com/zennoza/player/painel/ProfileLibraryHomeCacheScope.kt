/*
 * Groups the profile scope, group id and catalog snapshot identifying one home cache.
 */
package com.zennoza.player.painel

data class ProfileLibraryHomeCacheScope(
    val profileScope: String,
    val groupId: String,
    val catalogSnapshot: CatalogUiSnapshot
)
