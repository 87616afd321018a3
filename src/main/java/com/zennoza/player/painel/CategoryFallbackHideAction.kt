/*
 * A callback that hides the fallback image and removes it from layout.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.ImageView

internal class CategoryFallbackHideAction(private val fallback: ImageView) : () -> Unit {
    override fun invoke() = fallback.setVisibility(View.GONE)
}
