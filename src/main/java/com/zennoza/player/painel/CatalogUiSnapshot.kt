/*
 * Records a scope name with epoch and revision numbers; equality compares all three fields.
 */
package com.zennoza.player.painel

data class CatalogUiSnapshot(
    val scope: String,
    val epoch: Long,
    val revision: Long
)
