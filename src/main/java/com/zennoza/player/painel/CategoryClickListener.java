/*
 * Dispatches a click to either MainActivity.onCategoryClick or onCatalogItemClick, passing the
 * activity, the session and the boolean flag stored at creation.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class CategoryClickListener implements View.OnClickListener {

    // Selects the MainActivity callback; target holds a CatalogCategory or a CatalogItem.
    public final int kind;

    public final AppSession session;
    public final MainActivity activity;
    public final boolean flag;

    public final Object target;

    /**
     * Kind 1 stores a CatalogItem. The boolean comes last here and is also passed last to
     * onCatalogItemClick.
     */
    public CategoryClickListener(MainActivity action, AppSession playerAction, CatalogItem catalogItem, boolean z) {
        kind = 1;
        this.activity = action;
        this.session = playerAction;
        this.target = catalogItem;
        this.flag = z;
    }

    /**
     * Kind 0 stores a CatalogCategory, and flag is passed first to onCategoryClick.
     */
    public CategoryClickListener(MainActivity action, CatalogCategory catalogCategory, boolean z, AppSession playerAction) {
        kind = 0;
        this.flag = z;
        this.activity = action;
        this.session = playerAction;
        this.target = catalogCategory;
    }

    @Override
    public final void onClick(View view) {
        // Any kind other than 0 casts target to CatalogItem.
        switch (kind) {
            case 0:
                MainActivity.onCategoryClick(flag, activity, session, (CatalogCategory) target, view);
                return;
            default:
                MainActivity.onCatalogItemClick(activity, session, (CatalogItem) target, flag, view);
        }
    }
}
