/*
 * Holds one catalog entry as an immutable value that list, detail and playback code pass around
 * and copy.
 */
package com.zennoza.player

/**
 * Only id, name and type are required; text fields default to empty, optional numbers to null, and
 * lists to empty.
 */
data class ContentItem(
    val id: Long,
    val name: String,
    val type: String,
    val description: String = "",
    val tagLine: String = "",
    val category: String = "",
    val year: Int? = null,
    val durationSeconds: Int? = null,
    val resolution: String = "",
    val rating: Double? = null,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val logoUrl: String = "",
    val relevantUrl: String = "",
    val restricted: Boolean = false,
    val epgId: Long? = null,
    val sources: List<PlaybackSource> = emptyList(),
    val imageCandidates: List<ProviderImageSelection> = emptyList(),
    val addedAtMs: Long? = null,
    val episodeUpdatedAtMs: Long? = null,
)
