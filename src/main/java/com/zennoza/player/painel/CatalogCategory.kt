/*
 * Immutable description of one catalog category, with optional appearance, PIN requirement and
 * source sections.
 */
package com.zennoza.player.painel

data class CatalogCategory(
    val key: String,
    val remoteId: String,
    val title: String,
    val section: String,
    val kind: CatalogKind,
    val appearance: GroupAppearance = GroupAppearance(),
    val requiresPin: Boolean = false,
    val sourceSectionIds: Set<Int> = emptySet())
