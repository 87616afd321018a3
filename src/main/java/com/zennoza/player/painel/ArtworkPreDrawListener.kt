/*
 * Lets CatalogImageLoader.attemptEnqueueVisibleImage handle each pre-draw pass, using the artwork
 * id, URL, bounds, fetcher and callbacks captured at construction. Its Boolean is returned
 * unchanged, and under the ViewTreeObserver contract a false result cancels the current draw.
 */
package com.zennoza.player.painel

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class ArtworkPreDrawListener(
    @JvmField val root: Ref.BooleanRef,
    @JvmField val loader: CatalogImageLoader,
    @JvmField val artworkId: Long,
    @JvmField val image: ImageView,
    @JvmField val url: String,
    @JvmField val bounds: Rect,
    @JvmField val fetcher: () -> Unit,
    @JvmField val onReady: Ref.ObjectRef<*>,
    @JvmField val onEmpty: Ref.ObjectRef<*>,
    @JvmField val onFailed: Ref.ObjectRef<*>,
    @JvmField val extra: Any,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw() = CatalogImageLoader.attemptEnqueueVisibleImage(
        root,
        loader,
        artworkId,
        image,
        url,
        bounds,
        fetcher,
        onReady,
        onEmpty,
        onFailed,
        extra,
    )
}
