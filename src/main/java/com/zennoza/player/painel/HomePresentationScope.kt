/*
 * Bundles account, profile, category, group and a nullable catalog snapshot into one value.
 */
package com.zennoza.player.painel

data class HomePresentationScope(
    val account: String,
    val profile: String,
    val category: String,
    val group: String,
    val snapshot: CatalogUiSnapshot?,
)
