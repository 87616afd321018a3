/*
 * Hands every global layout pass to CatalogImageLoader.notifyArtworkVisibilityChanged, along with
 * the image, binding, viewport entry, bounds and four Ref.ObjectRef callbacks captured at construction. The
 * listener never removes itself from the ViewTreeObserver, so it fires on each layout pass until
 * something unregisters it.
 */
package com.zennoza.player.painel

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class ArtworkLayoutListener(
    @JvmField val root: Ref.BooleanRef,
    @JvmField val image: ImageView,
    @JvmField val binding: CatalogImageLoader.ArtworkBinding,
    @JvmField val loader: CatalogImageLoader,
    @JvmField val viewport: CatalogViewportEntry,
    @JvmField val bounds: Rect,
    @JvmField val onReady: Ref.ObjectRef<*>,
    @JvmField val onEmpty: Ref.ObjectRef<*>,
    @JvmField val onFailed: Ref.ObjectRef<*>,
    @JvmField val onDone: Ref.ObjectRef<*>,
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
