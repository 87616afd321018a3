/*
 * Defers one of three timestamped calls through a Runnable with four untyped slots and a Long
 * timestamp: CatalogApiClient.deliverPlayerMenu, CatalogImageLoader.runVisibleArtworkDrain or
 * MainActivity.runDelayedAction. Every branch passes the timestamp on unchanged.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref
import com.zennoza.player.PlayerMenu
import java.lang.ref.WeakReference

/**
 * Deferred task carrying a timestamp; [kind] selects which callback runs and how the slots are read.
 */
class DeferredArtworkTask private constructor(
    @JvmField val kind: Int,
    @JvmField val api: Any,
    @JvmField val batch: Any,
    @JvmField val loader: Any,
    @JvmField val reference: Any,
    @JvmField val timestamp: Long,
) : Runnable {
    /**
     * Typed constructor for kind 1 only; kinds 0 and 2 must go through the generic form below.
     */
    constructor(
        api: CatalogApiClient,
        batch: VisibleArtworkBatch,
        loader: CatalogImageLoader,
        reference: WeakReference<*>,
        timestamp: Long,
    ) : this(1, api, batch, loader, reference, timestamp)

    /**
     * The caller must supply matching slot types. For kind 0, batch must be a ScopedSession and
     * loader a List. Any value other than 0 and 1 needs batch to be the MainActivity and loader a
     * String.
     */
    constructor(
        batch: Any,
        timestamp: Long,
        api: Any,
        loader: Any,
        reference: Any,
        kind: Int,
    ) : this(kind, api, batch, loader, reference, timestamp)

    override fun run() {
        when (kind) {
            0 -> CatalogApiClient.deliverPlayerMenu(
                batch as CatalogApiClient.ScopedSession,
                timestamp,
                api as CatalogApiClient,
                loader as List<*>,
                reference as PlayerMenu,
            )

            1 -> CatalogImageLoader.runVisibleArtworkDrain(
                api as CatalogApiClient,
                batch as VisibleArtworkBatch,
                loader as CatalogImageLoader,
                reference as WeakReference<*>,
                timestamp,
            )

            else -> MainActivity.runDelayedAction(
                batch as MainActivity,
                timestamp,
                api as () -> Unit,
                loader as String,
                reference as Ref.ObjectRef<*>,
            )
        }
    }
}
