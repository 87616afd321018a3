/*
 * One issued artwork batch, tagged to match its budget state.
 */
package com.zennoza.player.painel

data class VisibleArtworkBatch(val serial: Long, val visit: Long, val snapshot: String, val targets: List<VisibleArtworkTarget>)
