/*
 * Carries the arguments of one of three deferred catalog steps in one Runnable:
 * startCatalogPlayback, onPlayerChannelTileLoadFailed or showPlayerChannelLoadError. Each public
 * constructor fixes kind 0, 1 or 2 and places its fourteen arguments in shared slots. activity,
 * session and the Int index keep their types, callback is Serializable and the rest are Any. run
 * casts each slot back according to kind, and one slot may hold unrelated values across kinds.
 * api, for example, holds a CatalogApiClient for kind 0, a LiveCategoryCacheEntry for kind 1 and a
 * Ref.IntRef for kind 2.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.Serializable
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/**
 * Deferred catalog task; [kind] selects which callback runs and how the shared slots are read.
 */
class CatalogLoadRunnable private constructor(
    @JvmField val kind: Int,
    @JvmField val index: Int,
    @JvmField val activity: MainActivity,
    @JvmField val container: Any,
    @JvmField val api: Any,
    @JvmField val session: AppSession,
    @JvmField val snapshot: Any,
    @JvmField val profile: Any,
    @JvmField val callback: Serializable,
    @JvmField val item: Any,
    @JvmField val query: Any,
    @JvmField val ticket: Any,
    @JvmField val active: Any,
    @JvmField val progress: Any,
    @JvmField val text: Any,
) : Runnable {
    /**
     * In kind 0 the Ref.BooleanRef argument fills the Serializable callback slot. The Strings query and text
     * stay in separate slots so run can pass them in different positions.
     */
    constructor(
        index: Int,
        activity: MainActivity,
        container: CommercialUiSelection,
        api: CatalogApiClient,
        session: AppSession,
        snapshot: CatalogUiSnapshot,
        profile: AppProfile,
        callback: Ref.BooleanRef,
        item: CatalogItem,
        query: String,
        ticket: PlaybackTicket,
        active: MainActivity.ActivePlayback,
        progress: PlaybackProgress,
        text: String,
    ) : this(
        0,
        index,
        activity,
        container,
        api,
        session,
        snapshot,
        profile,
        callback,
        item,
        query,
        ticket,
        active,
        progress,
        text,
    )

    /**
     * In kind 1, index arrives eighth but still fills the dedicated Int slot. The three Ref.ObjectRef values
     * go into text, ticket and progress and come back out of those same slots.
     */
    constructor(
        activity: MainActivity,
        container: LinearLayout,
        session: AppSession,
        snapshot: CatalogUiSnapshot,
        query: String,
        api: MainActivity.LiveCategoryCacheEntry,
        profile: Ref.IntRef,
        index: Int,
        item: CatalogTile,
        text: Ref.ObjectRef<*>,
        callback: Ref.BooleanRef,
        ticket: Ref.ObjectRef<*>,
        active: LinkedHashMap<*, *>,
        progress: Ref.ObjectRef<*>,
    ) : this(
        1,
        index,
        activity,
        container,
        api,
        session,
        snapshot,
        profile,
        callback,
        item,
        query,
        ticket,
        active,
        progress,
        text,
    )

    /**
     * Kind 2 carries the Exception in snapshot, the CatalogTile in profile and the Ref.ObjectRef in the
     * Serializable callback slot. That last assignment type-checks only because Ref.ObjectRef is
     * Serializable.
     */
    constructor(
        activity: MainActivity,
        container: LinearLayout,
        session: AppSession,
        api: Ref.IntRef,
        index: Int,
        snapshot: Exception,
        profile: CatalogTile,
        callback: Ref.ObjectRef<*>,
        item: TextView,
        query: FrameLayout,
        text: LinearLayout,
        ticket: View,
        active: View,
        progress: ScrollView,
    ) : this(
        2,
        index,
        activity,
        container,
        api,
        session,
        snapshot,
        profile,
        callback,
        item,
        query,
        ticket,
        active,
        progress,
        text,
    )

    /**
     * The private primary constructor limits kind to 0, 1 or 2, so the else branch always receives
     * the kind 2 slot layout.
     */
    override fun run() {
        when (kind) {
            // index is passed first and needs no cast, as it is the only Int slot and shares that
            // with no other kind's data.
            0 -> MainActivity.startCatalogPlayback(
                index,
                activity,
                container as CommercialUiSelection,
                api as CatalogApiClient,
                session,
                snapshot as CatalogUiSnapshot,
                profile as AppProfile,
                callback as Ref.BooleanRef,
                item as CatalogItem,
                query as String,
                ticket as PlaybackTicket,
                active as MainActivity.ActivePlayback,
                progress as PlaybackProgress,
                text as String,
            )

            1 -> MainActivity.onPlayerChannelTileLoadFailed(
                activity,
                container as LinearLayout,
                session,
                snapshot as CatalogUiSnapshot,
                query as String,
                api as MainActivity.LiveCategoryCacheEntry,
                profile as Ref.IntRef,
                index,
                item as CatalogTile,
                text as Ref.ObjectRef<CatalogTile?>,
                callback as Ref.BooleanRef,
                ticket as Ref.ObjectRef<List<CatalogItem>>,
                active as LinkedHashMap<String, MainActivity.LiveCategoryCacheEntry>,
                progress as Ref.ObjectRef<((Boolean) -> Unit)?>,
            )

            else -> MainActivity.showPlayerChannelLoadError(
                activity,
                container as LinearLayout,
                session,
                api as Ref.IntRef,
                index,
                snapshot as Exception,
                profile as CatalogTile,
                callback as Ref.ObjectRef<(() -> Unit)?>,
                item as TextView,
                query as FrameLayout,
                text as LinearLayout,
                ticket as View,
                active as View,
                progress as ScrollView,
            )
        }
    }
}
