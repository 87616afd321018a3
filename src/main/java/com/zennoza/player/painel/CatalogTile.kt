/*
 * Holds one catalog entry's identity, display text, category, optional image and PIN requirement.
 */
package com.zennoza.player.painel

data class CatalogTile(
    val id: String,
    val title: String,
    val kind: String,
    val categoryId: String,
    val imagePath: String? = null,
    val requiresPin: Boolean = false
)
