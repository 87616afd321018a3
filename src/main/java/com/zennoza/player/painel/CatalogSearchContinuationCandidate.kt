/*
 * Pairs a search continuation's section and content block with a tile string.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock

data class CatalogSearchContinuationCandidate(
    val section: Int,
    val block: ContentBlock,
    val tile: String,
)
