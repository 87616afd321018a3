/*
 * Pairs a required content id with a source id that may be null.
 */
package com.zennoza.player.painel

data class CatalogItemIdentity(
    val contentId: Long,
    val sourceId: Long?
)
