/*
 * One day's bucket of recordings, keyed by its yyyy-MM-dd string.
 */
package com.zennoza.player.painel

data class RecordedProgramsDay(
    val dayKey: String,
    val programs: List<CatalogRecording>
)
