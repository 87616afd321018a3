/*
 * Holds one catalog entry as an immutable data class. Changes are made with copy(), and two
 * entries are equal only when every field matches, nested lists and sets included.
 */
package com.zennoza.player.painel

import com.zennoza.player.ProviderImageSelection

/**
 * Only the first six fields are required, and all others default to null, zero, false or empty.
 * vodOptions holds further CatalogItem values, so entries can nest, each with its own list.
 */
data class CatalogItem(
    val id: String,
    val kind: String,
    val number: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val imagePath: String? = null,
    val tmdbRating: Double? = null,
    val tmdbVoteCount: Int? = null,
    val tmdbOverview: String? = null,
    val tmdbReleaseDate: String? = null,
    val progress: Int = 0,
    val streamQuality: String? = null,
    val currentProgram: String? = null,
    val currentProgramStartMs: Long? = null,
    val currentProgramEndMs: Long? = null,
    val nextProgram: String? = null,
    val imageCandidates: List<ProviderImageSelection> = emptyList(),
    val preferredArtworkUrls: Set<String> = emptySet(),
    val providerYear: Int? = null,
    val vodOptions: List<CatalogItem> = emptyList(),
    val vodSelectionRequired: Boolean = false,
    val parentTitle: String? = null,
    val legacyProviderTitle: String? = null,
    val tmdbTitle: String? = null,
    val episodeBadge: String? = null,
    val recentlyAdded: Boolean = false,
    val tmdbId: Long? = null,
    val heroTrailer: HeroTrailerRef? = null
)
