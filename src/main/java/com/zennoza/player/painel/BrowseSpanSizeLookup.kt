/*
 * Sets grid spans: each catalog item takes one column, and any position past the snapshot spans
 * the whole row.
 */
package com.zennoza.player.painel

import androidx.recyclerview.widget.GridLayoutManager

class BrowseSpanSizeLookup(
    private val itemSnapshot: List<CatalogItem>,
    private val columns: Int,
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int =
        if (position >= itemSnapshot.size) columns else 1
}
