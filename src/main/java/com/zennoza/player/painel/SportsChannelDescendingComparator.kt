/*
 * Sorts sports catalog blocks so those whose own name or any item name is accepted by the matcher
 * come first. Blocks that match the same way keep their relative order under a stable sort.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import java.util.Comparator

/** Orders sports blocks so that blocks with a name accepted by [matcher] come first. */
internal class SportsChannelDescendingComparator<T>(
    private val matcher: SportsNativeCandidateMatcher
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        // A block counts as matching if any of its item names or its own name passes the matcher.
        fun ContentBlock.matches() = (items.map(ContentItem::name) + listOf(name))
            .any(matcher::matches)
        // Both arguments must be SportsCatalogBlock, or the cast throws.
        val first = (left as SportsCatalogBlock).component1()
        val second = (right as SportsCatalogBlock).component1()
        // The arguments are swapped, so a matching block (true) sorts before a non-matching one
        // (false).
        return compareValues(second.matches(), first.matches())
    }
}
