/*
 * Tracks catalog items resolved so far by key, plus the next cursor position.
 */
package com.zennoza.player.painel

data class ProfileLibraryHomeResolutionState(
    val resolved: Map<String, CatalogItem> = emptyMap(),
    val nextCursor: Int = 0
)
