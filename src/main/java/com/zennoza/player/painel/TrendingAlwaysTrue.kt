/*
 * A predicate that always answers true, with no conditions.
 */
package com.zennoza.player.painel

internal object TrendingAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
