/*
 * Submits one task per public baseline section. A failure in submit or load is swallowed for that
 * section only.
 */
package com.zennoza.player.painel

import com.zennoza.player.PlayerMenu

// Only starts public sections.
internal class CatalogBaselineWarmup(private val submit: (() -> Unit) -> Unit) {
    fun schedule(menus: Collection<PlayerMenu>, load: (Int) -> Unit) = publicCatalogBaselineSections(menus).forEach { section -> runCatching { submit { runCatching { load(section) } } } }
}
