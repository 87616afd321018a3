/*
 * Holds one scan's references to fetch and where the next scan resumes.
 */
package com.zennoza.player.painel

internal data class ProfileLibraryResolutionCycle(
    val candidates: List<CatalogItem>,
    val nextCursor: Int
)
