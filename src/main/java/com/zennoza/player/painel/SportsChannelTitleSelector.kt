/*
 * Uses a catalog item's title as its display text.
 */
package com.zennoza.player.painel

private object SportsChannelTitleSelector : (CatalogItem) -> CharSequence {
    override fun invoke(it: CatalogItem): CharSequence {
        return it.title
    }

}
