/*
 * Wraps one of many small deferred calls in a Runnable that keeps only three untyped slots
 * (target, source and payload) plus a kind that picks the handler. Kinds 0 to 18 each name a
 * handler in MainActivity, VisibleLiveEpgLoader, FavoriteTeamNotificationReceiver or a nested
 * MainActivity object. Any other value falls through to runFirstFrameGuide. Most constructors take
 * kind from the caller, so only the caller pairs a kind with slot values of the types run casts
 * to. A mismatch throws ClassCastException when the task runs, not when it is built.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.view.View
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * Deferred task with three untyped slots; [kind] selects the callback and how the slots are cast.
 */
class DispatchRunnable private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val source: Any,
    @JvmField val payload: Any,
) : Runnable {
    /**
     * This is the only constructor with a fixed kind: 18, whose branch calls showViewHint with
     * payload as the View and source as the String.
     */
    constructor(target: MainActivity, payload: View, source: String) : this(18, target, source, payload)

    /**
     * Forwards kind unchanged. For kind 1, for example, source must be an Function0 and
     * payload an Exception, while target stays the activity.
     */
    constructor(target: MainActivity, source: Any, payload: Any, kind: Int) : this(kind, target, source, payload)

    /**
     * Lets target be any object, which kinds 3 to 6 need. In those kinds target holds a String, a
     * Cached entry, a CatalogItem or a PendingResult rather than an activity.
     */
    constructor(source: Any, kind: Int, payload: Any, target: Any) : this(kind, target, source, payload)

    /**
     * Same slot mapping as the other MainActivity-target form, with source listed first.
     */
    constructor(source: Any, target: MainActivity, payload: Any, kind: Int) : this(kind, target, source, payload)

    /**
     * A kind outside 0 to 18 is not rejected here. It reaches the else branch, which requires
     * target to be a MainActivity, source an MainActivity.ActivePlayback and payload an Ref.ObjectRef.
     */
    override fun run() {
        when (kind) {
            0 -> `MainActivity$createPlayerEpisodeList$1$2`.scrollEpisodeIntoView(
                source as ScrollView,
                payload as View,
                target as MainActivity,
            )

            1 -> `MainActivity$scheduleSearch$2$1`.onSearchFailed(
                source as () -> Unit,
                target as MainActivity,
                payload as Exception,
            )

            2 -> `MainActivity$showPlaybackScreen$12`.onPlaybackViewReady(
                target as MainActivity,
                source as MainActivity.ActivePlayback,
                payload as View,
            )

            // Kinds 3 to 5 pass the VisibleLiveEpgLoader instance in source to its own static
            // helpers, together with a Work or Subscription payload.
            3 -> VisibleLiveEpgLoader.drainWithId(
                source as VisibleLiveEpgLoader,
                payload as VisibleLiveEpgLoader.Work,
                target as String,
            )

            4 -> VisibleLiveEpgLoader.deliverCached(
                source as VisibleLiveEpgLoader,
                payload as VisibleLiveEpgLoader.Subscription,
                target as VisibleLiveEpgLoader.Cached,
            )

            5 -> VisibleLiveEpgLoader.finishWithResult(
                source as VisibleLiveEpgLoader,
                payload as VisibleLiveEpgLoader.Work,
                target as CatalogItem,
            )

            // The PendingResult in target is handed to runBackgroundCheck along with the Context
            // and the receiver instance. All three travel together to wherever the task is run.
            6 -> FavoriteTeamNotificationReceiver.runBackgroundCheck(
                source as Context,
                payload as FavoriteTeamNotificationReceiver,
                target as BroadcastReceiver.PendingResult,
            )

            7 -> MainActivity.finishCatalogUpload(
                source as AlertDialog,
                target as MainActivity,
                payload as String,
            )

            8 -> MainActivity.submitCatalogUpload2(
                source as AlertDialog,
                target as MainActivity,
                payload as Exception,
            )

            9 -> MainActivity.applyCommercialSelection(
                source as AlertDialog,
                target as MainActivity,
                payload as CommercialUiSelection,
            )

            10 -> MainActivity.bindLiveNavigationRows(
                source as List<*>,
                payload as RecyclerView,
                target as MainActivity,
            )

            11 -> MainActivity.startProfileSelection(
                target as MainActivity,
                source as AppSession,
                payload as ProfileSelectionTicket,
            )

            12 -> MainActivity.reconcileStaleRecordedChannels(
                target as MainActivity,
                source as AppSession,
                payload as RecordedChannelsSelection,
            )

            13 -> MainActivity.onCatalogUploadSubmitted(
                target as MainActivity,
                source as AppSession,
                payload as AlertDialog,
            )

            14 -> MainActivity.profileSelectionFailed(
                target as MainActivity,
                source as ProfileSelectionTicket,
                payload as Exception,
            )

            15 -> MainActivity.loadProfileLibrary(
                target as MainActivity,
                source as ProfileLibraryReadTicket,
                payload as AppSession,
            )

            16 -> MainActivity.retryRenewalHeader(
                target as MainActivity,
                source as RenewalHeaderRetry,
                payload as AppSession,
            )

            17 -> MainActivity.loadSearchSuggestions(
                target as MainActivity,
                source as SearchSuggestionScope,
                payload as AppSession,
            )

            18 -> MainActivity.showViewHint(
                target as MainActivity,
                payload as View,
                source as String,
            )

            else -> `MainActivity$showPlaybackScreen$4`.runFirstFrameGuide(
                target as MainActivity,
                source as MainActivity.ActivePlayback,
                payload as Ref.ObjectRef<*>,
            )
        }
    }
}
