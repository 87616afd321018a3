/*
 * Named content group with an optional link, a restricted flag and items, empty by default.
 */
package com.zennoza.player

data class ContentBlock(
    val id: Long,
    val name: String,
    val href: String = "",
    val restricted: Boolean = false,
    val items: List<ContentItem> = emptyList(),
)
