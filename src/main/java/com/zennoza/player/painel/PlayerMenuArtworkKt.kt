/*
 * Chooses menu artwork. The favorite, grid and locked flags are checked in that order, and each
 * one forces its own icon and drops the image. Otherwise a non-blank image path is kept trimmed,
 * and the fallback depends on isKids and the title after accents are removed.
 */
package com.zennoza.player.painel

import java.text.Normalizer
import java.util.Locale

fun playerMenuArtwork(
    title: String,
    imagePath: String?,
    isFavorite: Boolean = false,
    isGrid: Boolean = false,
    isKids: Boolean = false,
    isLocked: Boolean = false,
): PlayerMenuArtwork = when {
    isFavorite -> PlayerMenuArtwork(PlayerMenuFallback.FAVORITE, null)
    isGrid -> PlayerMenuArtwork(PlayerMenuFallback.GRID, null)
    isLocked -> PlayerMenuArtwork(PlayerMenuFallback.LOCK, null)
    else -> PlayerMenuArtwork(
        fallback = when {
            // Title without diacritics, upper-cased and trimmed
            Normalizer.normalize(title, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")
                .uppercase(Locale.ROOT).trim().let { it.contains("INFANT") || it == "KIDS" } && isKids ->
                PlayerMenuFallback.KIDS
            // With isKids set, "Infantil" gives KIDS, but "Desenhos" reaches this branch and gets
            // GRID.
            isKids -> PlayerMenuFallback.GRID
            else -> PlayerMenuFallback.INITIALS
        },
        imagePath = imagePath?.trim()?.takeIf { it.isNotEmpty() },
    )
}
