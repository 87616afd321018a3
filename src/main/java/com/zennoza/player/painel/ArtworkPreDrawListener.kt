/*
 * Lets CatalogImageLoader.attemptEnqueueVisibleImage handle each pre-draw pass, using the artwork
 * id, URL, bounds, fetcher and callbacks captured at construction. Its Boolean is returned
 * unchanged, and under the ViewTreeObserver contract a false result cancels the current draw.
 */
package com.zennoza.player.painel

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.ImageView
import callbacks.ActionCallback
import kotlin.jvm.internal.o_2
import kotlin.jvm.internal.r_2

class ArtworkPreDrawListener(
    @JvmField val root: o_2,
    @JvmField val loader: CatalogImageLoader,
    @JvmField val artworkId: Long,
    @JvmField val image: ImageView,
    @JvmField val url: String,
    @JvmField val bounds: Rect,
    @JvmField val fetcher: ActionCallback,
    @JvmField val onReady: r_2,
    @JvmField val onEmpty: r_2,
    @JvmField val onFailed: r_2,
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
