/*
 * A predicate that always answers true, ignoring all state.
 */
package com.zennoza.player.painel

internal object SearchSportsChannelsAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
