/*
 * Value record of one catalog origin: its group, access set and tile.
 */
package com.zennoza.player.painel

data class ProfileCatalogOriginSnapshot(
    val group: String,
    val access: Set<String>,
    val tile: String,
)
