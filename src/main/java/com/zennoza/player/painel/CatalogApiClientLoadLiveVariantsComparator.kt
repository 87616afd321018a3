/*
 * Ranks each item 0 when the source parsed from its id matches the identity's source, and 1
 * otherwise.
 */
package com.zennoza.player.painel

// Orders variants from the same source as the given identity first.
class CatalogApiClientLoadLiveVariantsComparator(private val identity: CatalogItemIdentity) : Comparator<CatalogItem> {
    override fun compare(o1: CatalogItem, o2: CatalogItem): Int {
        val p1 = if (parseCatalogItemIdentity(o1.id)?.sourceId == identity.sourceId) 0 else 1
        val p2 = if (parseCatalogItemIdentity(o2.id)?.sourceId == identity.sourceId) 0 else 1
        // Items with the same rank compare equal, so a stable sort such as sortedWith keeps their
        // prior order.
        return p1.compareTo(p2)
    }
}
