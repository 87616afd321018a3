/*
 * Tells a GridLayoutManager how many spans each position takes.
 */
package com.zennoza.player.painel

import androidx.recyclerview.widget.GridLayoutManager

// The information panel at position 0 spans the full row.
internal class VodGridSpanSizeLookup(
    private val columns: Int
) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        // Every position after the first takes one span.
        return if (position == 0) columns else 1
    }
}
