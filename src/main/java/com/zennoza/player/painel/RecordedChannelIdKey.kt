/*
 * Sort key that returns an item's id unchanged.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal object RecordedChannelIdKey : (ContentItem) -> Comparable<*> { override fun invoke(it: ContentItem): Comparable<*> = it.id }
