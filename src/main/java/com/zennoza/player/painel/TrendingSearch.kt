/*
 * Holds a search query string together with its integer count.
 */
package com.zennoza.player.painel

internal data class TrendingSearch(
    val query: String,
    val count: Int
)
