/*
 * Bundles a content item with a tile id and a PIN-required flag.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

data class RecordedChannelEntry(
    val native: ContentItem,
    val tileId: String,
    val requiresPin: Boolean
)
