/*
 * Sort key that returns an item's name normalized by normalizedChannelSearch.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal object RecordedChannelNameKey : (ContentItem) -> Comparable<*> { override fun invoke(it: ContentItem): Comparable<*> = normalizedChannelSearch(it.name) }
