/*
 * Defers one of two calls with their captured arguments: applying loaded categories to a
 * channel-list host, or finishing a prepared P2P playback. The constructor sets kind, and run
 * switches on it and casts the fields back. session is typed AppSession in both cases, target,
 * reference, subject and selection are Any, and whatever goes into counter and value must be
 * Serializable.
 */
package com.zennoza.player.painel

import android.widget.LinearLayout
import com.zennoza.player.P2pPlaybackEngine
import com.zennoza.player.PlaybackProtocol
import java.io.Serializable
import kotlin.jvm.internal.Ref

class PlayerTaskRunnable : Runnable {
    /**
     * 0 routes to applyLoadedCategories; any other value, set as 1 by the second constructor,
     * routes to finishPreparedPlayback.
     */
    private val kind: Int
    private val activity: MainActivity
    private val target: Any
    private val session: AppSession
    private val reference: Any
    private val subject: Any
    private val counter: Serializable
    private val value: Serializable
    private val sequence: Int
    private val selection: Any

    constructor(
        activity: MainActivity,
        host: LinearLayout,
        session: AppSession,
        requestHolder: Ref.ObjectRef<*>,
        group: GroupHome,
        attempt: Ref.BooleanRef,
        deadline: Ref.IntRef,
        sequence: Int,
        resultHolder: Ref.ObjectRef<*>,
    ) {
        kind = 0
        this.activity = activity
        target = host
        this.session = session
        reference = requestHolder
        subject = group
        counter = attempt
        value = deadline
        this.sequence = sequence
        selection = resultHolder
    }

    /**
     * These are the values of MainActivityRunnable's kind 5 constructor plus an AppSession, in
     * another parameter order. Here history goes to subject, protocol to counter and source to
     * value.
     */
    constructor(
        activity: MainActivity,
        engine: P2pPlaybackEngine,
        handle: MainActivity.ActivePlayback,
        sequence: Int,
        selection: CommercialUiSelection,
        history: ChannelOpenHistory,
        protocol: PlaybackProtocol,
        session: AppSession,
        source: String,
    ) {
        kind = 1
        this.activity = activity
        target = engine
        reference = handle
        this.sequence = sequence
        this.selection = selection
        subject = history
        counter = protocol
        this.session = session
        value = source
    }

    /**
     * The casts mirror each constructor's assignments, so a mismatch throws ClassCastException at
     * run time.
     */
    override fun run() {
        when (kind) {
            0 -> `MainActivity$createPlayerChannelList$6`.applyLoadedCategories(
                activity,
                target as LinearLayout,
                session,
                reference as Ref.ObjectRef<*>,
                subject as GroupHome,
                counter as Ref.BooleanRef,
                value as Ref.IntRef,
                sequence,
                selection as Ref.ObjectRef<*>,
            )
            else -> `MainActivity$prepareP2pMedia$2`.finishPreparedPlayback(
                activity,
                target as P2pPlaybackEngine,
                reference as MainActivity.ActivePlayback,
                sequence,
                selection as CommercialUiSelection,
                subject as ChannelOpenHistory,
                counter as PlaybackProtocol,
                session,
                value as String,
            )
        }
    }
}
