/*
 * Hides the fallback image with GONE, which also frees the space it took in the layout.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.ImageView

private class LoadBrandingFallbackHide(private val fallback: ImageView) : () -> Unit {
    override fun invoke() {
        fallback.visibility = View.GONE
    }

}
