/*
 * Pairs a value of any type with a CatalogUiSnapshot so both travel together.
 */
package com.zennoza.player.painel

data class CatalogUiResult<T>(
    val value: T,
    val snapshot: CatalogUiSnapshot
)
