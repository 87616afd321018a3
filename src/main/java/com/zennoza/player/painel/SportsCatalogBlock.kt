/*
 * Pairs one content block with the menus that grant access to it.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.PlayerMenu

internal data class SportsCatalogBlock(
    val block: ContentBlock,
    val groups: List<PlayerMenu>,
)
