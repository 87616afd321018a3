/*
 * Keeps the live favorite item a view shows and replaces it only with an updated copy of the same
 * item whose artwork has actually changed. The item id and scope are fixed when the binding is
 * built; update returns the new item to show, or null when nothing should change.
 */
package com.zennoza.player.painel;

import com.zennoza.player.ProviderImageSelection;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LiveFavoriteArtworkBinding {
    private CatalogItem displayed;
    /**
     * The item id is taken from the first item, so no later update can switch the binding to
     * another item.
     */
    private final String itemId;
    private final LiveFavoriteArtworkScope scope;

    public LiveFavoriteArtworkBinding(LiveFavoriteArtworkScope scope, CatalogItem initial) {
        Intrinsics.checkNotNullParameter(initial, "initial");
        this.scope = scope;
        this.itemId = initial.getId();
        this.displayed = initial;
    }

    public final CatalogItem update(CatalogItem authorized, LiveFavoriteArtworkScope scope, boolean active) {
        Intrinsics.checkNotNullParameter(authorized, "authorized");
        LiveFavoriteArtworkScope boundScope = this.scope;
        // The update is rejected when the binding has no scope or a different one, when it is
        // inactive, when either item is not of kind "live", or when the id differs.
        if (boundScope == null || !Intrinsics.areEqual(boundScope, scope) || !active || !Intrinsics.areEqual(this.displayed.getKind(), "live") || !Intrinsics.areEqual(authorized.getKind(), "live") || !Intrinsics.areEqual(authorized.getId(), this.itemId)) {
            return null;
        }
        List<ProviderImageSelection> images = CatalogImageLoaderKt.catalogPresentationImages(authorized, false);
        // An update with no images, or with the same image list as the item already shown, returns
        // null so the view does not redraw the same artwork.
        if (images.isEmpty() || Intrinsics.areEqual(images, CatalogImageLoaderKt.catalogPresentationImages(this.displayed, false))) {
            return null;
        }
        this.displayed = authorized;
        return authorized;
    }
}
