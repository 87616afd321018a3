/*
 * Selects sections and empty blocks to preload, counting only content that is reachable without a
 * PIN.
 */
@file:JvmName("CatalogBaselineWarmupKt")

package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.MenuSource
import com.zennoza.player.PlayerMenu

internal fun publicCatalogBaselineSections(menus: Collection<PlayerMenu>): List<Int> {
    val available = menus.asSequence()
        // Only sections reachable through sources that need no PIN count as available.
        .filterNot { it.requiresPin }
        .flatMap { it.sources.asSequence() }
        .filterNot { it.requiresPin }
        .map { it.sectionId }
        .toSet()
    // The output always follows the fixed order 2000, 3000, 4000, whatever order the menus come
    // in.
    return listOf(2000, 3000, 4000).filter { it in available }
}

// At most two empty public blocks, distinct by href, to preload.
internal fun publicCatalogPreviewWarmups(sectionId: Int, blocks: List<ContentBlock>, menus: Collection<PlayerMenu>): List<ContentBlock> {
    // Blocks are preloaded only for sections 3000 and 4000.
    if (sectionId !in setOf(3000, 4000)) return emptyList()
    // Sources come from effectiveCatalogSources of non-PIN menus and are kept only when they are
    // non-PIN and belong to this section.
    val publicSources = menus.filter { !it.requiresPin }
        .flatMap { menu -> effectiveCatalogSources(menu, menus) }
        .filter { !it.requiresPin && it.sectionId == sectionId }
    // A source with categoryId "*" admits every block.
    return blocks.asSequence()
        .filter { !it.restricted && it.items.isEmpty() && it.href.isNotBlank() && !protectedCatalogSource(menus, sectionId, it.id.toString()) && publicSources.any { source -> source.categoryId == "*" || source.categoryId == it.id.toString() } }
        .distinctBy { it.href }
        .take(2)
        .toList()
}
