/*
 * Defers one of six MainActivity or prepared-playback calls, running it later with arguments
 * captured now. Each constructor sets kind and stores its arguments in the shared Any fields, and
 * run switches on kind and casts each field back to the type that constructor put there. A field's
 * name therefore says nothing fixed about its content. The constructors differ only in the order
 * of their parameter types, and sequence is always forwarded unchanged.
 */
package com.zennoza.player.painel

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import com.zennoza.player.P2pPlaybackEngine
import com.zennoza.player.PlaybackProtocol

class MainActivityRunnable : Runnable {
    /**
     * Values 0 to 4 each have their own branch in run; any other value, set as 5 only by the last
     * constructor, goes to startPreparedPlayback.
     */
    private val kind: Int
    private val sequence: Int
    private val activity: MainActivity
    /**
     * The Any fields hold different types per kind; for example session holds an
     * MainActivity.ActivePlayback for kind 5, and selection holds an r_2 for kind 2.
     */
    private val selection: Any
    private val session: Any
    private val payload: Any
    private val text: Any
    private val subject: Any
    private val detail: Any

    /**
     * Kind 3 holds the arguments for showSearchResults; seenKeys is kept as Set<*>, so its element
     * type is never checked on the way back.
     */
    constructor(
        sequence: Int,
        activity: MainActivity,
        session: AppSession,
        group: GroupHome,
        query: String,
        title: String,
        scope: SearchSuggestionScope,
        seenKeys: Set<*>,
    ) {
        kind = 3
        this.sequence = sequence
        this.activity = activity
        this.session = session
        subject = group
        text = query
        detail = title
        selection = scope
        payload = seenKeys
    }

    /**
     * Kind 4 holds the arguments for onPlayEpisodeSelected. item goes to payload and seriesItem to
     * text, so the two CatalogItem arguments must not be swapped.
     */
    constructor(
        sequence: Int,
        activity: MainActivity,
        session: AppSession,
        details: SeriesDetails,
        item: CatalogItem,
        seriesItem: CatalogItem,
        episode: SeriesEpisode,
        selection: CommercialUiSelection,
    ) {
        kind = 4
        this.sequence = sequence
        this.activity = activity
        this.session = session
        subject = details
        payload = item
        text = seriesItem
        detail = episode
        this.selection = selection
    }

    /**
     * Kind 1 is a catalog playback error; the Function0 sits in detail and is passed last to
     * handleCatalogPlaybackError.
     */
    constructor(
        sequence: Int,
        activity: MainActivity,
        selection: CommercialUiSelection,
        session: AppSession,
        error: Exception,
        item: CatalogItem,
        message: String,
        callback: () -> Unit,
    ) {
        kind = 1
        this.sequence = sequence
        this.activity = activity
        this.selection = selection
        this.session = session
        payload = error
        subject = item
        text = message
        detail = callback
    }

    /**
     * Kind 0 is a sports playback error and uses the same error and message slots as kind 1. The
     * sports context goes in subject and the title string in detail.
     */
    constructor(
        sequence: Int,
        activity: MainActivity,
        sportsContext: MainActivity.SportsPlaybackContext,
        selection: CommercialUiSelection,
        session: AppSession,
        error: Exception,
        message: String,
        title: String,
    ) {
        kind = 0
        this.sequence = sequence
        this.activity = activity
        subject = sportsContext
        this.selection = selection
        this.session = session
        payload = error
        text = message
        detail = title
    }

    /**
     * Kind 2 holds the arguments for refreshLayoutRows, the only constructor taking sequence last;
     * the three r_2 arguments go to selection, text and detail.
     */
    constructor(
        host: LinearLayout,
        firstHolder: Ref.ObjectRef<*>,
        secondaryHost: LinearLayout,
        activity: MainActivity,
        session: AppSession,
        secondHolder: Ref.ObjectRef<*>,
        thirdHolder: Ref.ObjectRef<*>,
        sequence: Int,
    ) {
        kind = 2
        subject = host
        selection = firstHolder
        payload = secondaryHost
        this.activity = activity
        this.session = session
        text = secondHolder
        detail = thirdHolder
        this.sequence = sequence
    }

    /**
     * Kind 5 starts prepared P2P playback. The handle is kept in the session field, and protocol,
     * source and history go to payload, text and detail.
     */
    constructor(
        activity: MainActivity,
        engine: P2pPlaybackEngine,
        handle: MainActivity.ActivePlayback,
        sequence: Int,
        selection: CommercialUiSelection,
        protocol: PlaybackProtocol,
        source: String,
        history: ChannelOpenHistory,
    ) {
        kind = 5
        this.activity = activity
        subject = engine
        session = handle
        this.sequence = sequence
        this.selection = selection
        payload = protocol
        text = source
        detail = history
    }

    /**
     * Each cast must mirror that kind's constructor; changing a constructor's field assignments
     * without its branch throws ClassCastException when the runnable executes.
     */
    override fun run() {
        when (kind) {
            0 -> MainActivity.handleSportsPlaybackError(
                sequence,
                activity,
                subject as MainActivity.SportsPlaybackContext,
                selection as CommercialUiSelection,
                session as AppSession,
                payload as Exception,
                text as String,
                detail as String,
            )
            1 -> MainActivity.handleCatalogPlaybackError(
                sequence,
                activity,
                selection as CommercialUiSelection,
                session as AppSession,
                payload as Exception,
                subject as CatalogItem,
                text as String,
                detail as () -> Unit,
            )
            2 -> MainActivity.refreshLayoutRows(
                subject as LinearLayout,
                selection as Ref.ObjectRef<*>,
                payload as LinearLayout,
                activity,
                session as AppSession,
                text as Ref.ObjectRef<*>,
                detail as Ref.ObjectRef<*>,
                sequence,
            )
            3 -> MainActivity.showSearchResults(
                sequence,
                activity,
                session as AppSession,
                subject as GroupHome,
                text as String,
                detail as String,
                selection as SearchSuggestionScope,
                payload as Set<*>,
            )
            4 -> MainActivity.onPlayEpisodeSelected(
                sequence,
                activity,
                session as AppSession,
                subject as SeriesDetails,
                payload as CatalogItem,
                text as CatalogItem,
                detail as SeriesEpisode,
                selection as CommercialUiSelection,
            )
            else -> `MainActivity$prepareP2pMedia$2`.startPreparedPlayback(
                activity,
                subject as P2pPlaybackEngine,
                session as MainActivity.ActivePlayback,
                sequence,
                selection as CommercialUiSelection,
                payload as PlaybackProtocol,
                text as String,
                detail as ChannelOpenHistory,
            )
        }
    }
}
