/*
 * Builds the favorite toggle state for live channels and the favorite channel list to display.
 * References that cannot be resolved become placeholder live items instead of being dropped.
 */
package com.zennoza.player.painel

import com.zennoza.player.painel.ProfileLibraryKt.validProfileLibraryIdentity

/**
 * The action is enabled only when a library exists and no change is pending.
 */
internal fun liveFavoriteActionPresentation(
    isFavorite: Boolean,
    hasLibrary: Boolean,
    isPending: Boolean,
): LiveFavoriteActionPresentation =
    LiveFavoriteActionPresentation(
        glyph = if (isFavorite) "★" else "☆",
        contentDescription = if (isFavorite) "Remover dos favoritos" else "Adicionar aos favoritos",
        iconColor = if (isFavorite) 0xFFFFD54F.toInt() else 0xFFFFFFFF.toInt(),
        enabled = hasLibrary && !isPending,
    )

/**
 * The 500 cap applies before filtering, so invalid or duplicate references still count toward it.
 */
internal fun liveFavoritePresentationItems(
    references: List<CatalogItem>,
    resolveAuthorized: (CatalogItem) -> CatalogItem?,
): List<CatalogItem> =
    references.asSequence()
        .take(500)
        .filter { it.kind == "live" && validProfileLibraryIdentity(it.kind, it.id) }
        .distinctBy { profileLibraryItemKey(it) }
        .map { reference ->
            val authorized = resolveAuthorized(reference)
            // The authorized item is used only if it is still live with the same id.
            if (authorized?.kind == "live" && authorized.id == reference.id) {
                authorized
            } else {
                // The placeholder keeps the reference's id, number and title.
                CatalogItem(
                    id = reference.id,
                    kind = "live",
                    number = reference.number,
                    title = reference.title,
                    subtitle = "Canal",
                    description = "Canal favorito",
                )
            }
        }
        .toList()

internal fun livePlayerFavoriteActionPresentation(
    item: CatalogItem,
    library: ProfileLibrary?,
    isPending: Boolean,
): LiveFavoriteActionPresentation? =
    if (item.kind != "live") {
        // Non-live items get no favorite action at all.
        null
    } else {
        // A null library counts as not favorite and also disables the action.
        liveFavoriteActionPresentation(
            isFavorite = library?.contains(item) == true,
            hasLibrary = library != null,
            isPending = isPending,
        )
    }
