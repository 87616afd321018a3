/*
 * Bundles a recording's catalog item with its program start and end times.
 */
package com.zennoza.player.painel

data class CatalogRecording(
    val item: CatalogItem,
    val startTimeMs: Long,
    val endTimeMs: Long,
)
