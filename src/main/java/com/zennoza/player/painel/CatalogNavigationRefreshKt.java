/*
 * Stateless decision helpers for catalog navigation after a refresh: they take flags and snapshots
 * from the caller and return what to do. catalogNavigationRefreshDecision chooses the action and
 * the category key to land on. Its action can then be passed to shouldBootstrapCatalogHome. The
 * remaining helpers gate snapshot publishing, menu redraws and failure display.
 */
package com.zennoza.player.painel;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class CatalogNavigationRefreshKt {
    public static final CatalogHomeSnapshotAction catalogHomeSnapshotAction(final boolean publish) {
        if (publish) {
            return CatalogHomeSnapshotAction.PUBLISH;
        }
        return CatalogHomeSnapshotAction.REFRESH_POLICY;
    }

    /**
     * Checks run in order. No refresh gives IGNORE and an empty category list gives SHOW_EMPTY,
     * neither with a key. Otherwise the target is the first category whose key equals the selected
     * one.
     */
    public static final CatalogNavigationRefreshDecision catalogNavigationRefreshDecision(final boolean refreshed, final List<CatalogCategory> refreshedCategories, final String selectedCategoryKey, final CatalogCategory catalogCategory, final CatalogUiSnapshot catalogUiSnapshot, final CatalogUiSnapshot refreshedSnapshot) {
        Intrinsics.checkNotNullParameter(refreshedCategories, "refreshedCategories");
        Intrinsics.checkNotNullParameter(selectedCategoryKey, "selectedCategoryKey");
        Intrinsics.checkNotNullParameter(refreshedSnapshot, "refreshedSnapshot");
        if (!refreshed) {
            return new CatalogNavigationRefreshDecision(CatalogNavigationRefreshAction.IGNORE, null);
        }
        if (refreshedCategories.isEmpty()) {
            return new CatalogNavigationRefreshDecision(CatalogNavigationRefreshAction.SHOW_EMPTY, null);
        }
        final Iterator<CatalogCategory> iterator = refreshedCategories.iterator();
        CatalogCategory target = null;
        while (iterator.hasNext()) {
            final CatalogCategory next = iterator.next();
            if (Intrinsics.areEqual(next.getKey(), selectedCategoryKey)) {
                target = next;
                break;
            }
        }
        // Sem a categoria selecionada, usa a primeira disponivel.
        if (target == null) {
            target = (CatalogCategory) CollectionsKt.first(refreshedCategories);
        }
        CatalogNavigationRefreshAction catalogNavigationRefreshAction;
        // KEEP_CURRENT needs three things: an unchanged snapshot, the selected key still present,
        // and the shown category equal to the refreshed one. A null current category never equals
        // the target. Example: if the selected key vanishes, the target falls back to the first
        // category and the result is RELOAD_CURRENT with that category's key.
        if (Intrinsics.areEqual(catalogUiSnapshot, refreshedSnapshot) && Intrinsics.areEqual(target.getKey(), selectedCategoryKey) && Intrinsics.areEqual(catalogCategory, target)) {
            catalogNavigationRefreshAction = CatalogNavigationRefreshAction.KEEP_CURRENT;
        }
        else {
            catalogNavigationRefreshAction = CatalogNavigationRefreshAction.RELOAD_CURRENT;
        }
        return new CatalogNavigationRefreshDecision(catalogNavigationRefreshAction, target.getKey());
    }

    public static final boolean shouldBootstrapCatalogHome(final boolean refreshed, final CatalogNavigationRefreshAction catalogNavigationRefreshAction, final boolean homeLoaded, final boolean homeVisible) {
        Intrinsics.checkNotNullParameter(catalogNavigationRefreshAction, "action");
        // True only for a kept-current refresh whose home is visible but not yet loaded; every
        // other action yields false.
        return refreshed && catalogNavigationRefreshAction == CatalogNavigationRefreshAction.KEEP_CURRENT && !homeLoaded && homeVisible;
    }

    public static final boolean shouldRefreshCatalogMenuPresentation(final boolean changed, final boolean loading) {
        return changed && !loading;
    }

    public static final boolean shouldShowCatalogNavigationFailure(final boolean failed, final boolean hasContent, final boolean visible) {
        return failed && !hasContent && visible;
    }
}
