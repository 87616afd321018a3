/*
 * Hands every global layout pass to CatalogImageLoader.notifyArtworkVisibilityChanged, along with
 * the image, binding, viewport entry, bounds and four r_2 callbacks captured at construction. The
 * listener never removes itself from the ViewTreeObserver, so it fires on each layout pass until
 * something unregisters it.
 */
package com.zennoza.player.painel

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.ImageView
import kotlin.jvm.internal.o_2
import kotlin.jvm.internal.r_2

class ArtworkLayoutListener(
    @JvmField val root: o_2,
    @JvmField val image: ImageView,
    @JvmField val binding: CatalogImageLoader.ArtworkBinding,
    @JvmField val loader: CatalogImageLoader,
    @JvmField val viewport: CatalogViewportEntry,
    @JvmField val bounds: Rect,
    @JvmField val onReady: r_2,
    @JvmField val onEmpty: r_2,
    @JvmField val onFailed: r_2,
    @JvmField val onDone: r_2,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        CatalogImageLoader.notifyArtworkVisibilityChanged(
            root,
            image,
            binding,
            loader,
            viewport,
            bounds,
            onReady,
            onEmpty,
            onFailed,
            onDone,
        )
    }
}
