/*
 * Sort key that returns an item's id unchanged.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal object CatalogApiClientLoadRecordedChannels35 : (ContentItem) -> Comparable<*> { override fun invoke(it: ContentItem): Comparable<*> = it.id }
