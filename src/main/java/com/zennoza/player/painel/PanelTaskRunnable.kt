/*
 * Packs the arguments of one of two deferred panel callbacks into a single Runnable that can be
 * posted and run later. Each public constructor fixes a kind, 0 or 1, and spreads its fifteen
 * arguments over shared slots. Those slots are typed only as loosely as both argument sets need.
 * run switches on kind and casts every slot back to the type that constructor accepted. It then
 * calls showCategoriesLoadError for kind 0 or showTeamResults otherwise, passing the values in
 * that handler's own parameter order.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.Serializable
import kotlin.jvm.internal.Ref

/**
 * Deferred UI task; [kind] selects which callback runs and how the shared slots are read.
 */
class PanelTaskRunnable private constructor(
    @JvmField val kind: Int,
    @JvmField val activity: MainActivity,
    @JvmField val container: LinearLayout,
    @JvmField val session: AppSession,
    @JvmField val extra: Serializable,
    @JvmField val callback: Ref.IntRef,
    @JvmField val count: Int,
    @JvmField val error: Any,
    @JvmField val state: Ref.ObjectRef<*>,
    @JvmField val holder: Any,
    @JvmField val title: TextView,
    @JvmField val frame: Any,
    @JvmField val list: Any,
    @JvmField val view: Any,
    @JvmField val anchor: View,
    @JvmField val scroll: ScrollView,
) : Runnable {
    /**
     * Kind 0 puts the Ref.BooleanRef argument into the Serializable slot extra. The Exception, the second Ref.ObjectRef
     * and the layout views go into Any slots, so each one is read back at its original type.
     */
    constructor(
        activity: MainActivity,
        container: LinearLayout,
        session: AppSession,
        extra: Ref.BooleanRef,
        callback: Ref.IntRef,
        count: Int,
        error: Exception,
        state: Ref.ObjectRef<*>,
        holder: Ref.ObjectRef<*>,
        title: TextView,
        frame: FrameLayout,
        list: LinearLayout,
        view: View,
        anchor: View,
        scroll: ScrollView,
    ) : this(
        0,
        activity,
        container,
        session,
        extra,
        callback,
        count,
        error,
        state,
        holder,
        title,
        frame,
        list,
        view,
        anchor,
        scroll,
    )

    /**
     * Kind 1 parameter names do not match the slots they fill: the String list lands in list, the
     * TextView error in error and the SearchEditText in anchor. run reads each one back from that
     * same slot.
     */
    constructor(
        list: String,
        callback: Ref.IntRef,
        title: TextView,
        activity: MainActivity,
        session: AppSession,
        extra: String,
        container: LinearLayout,
        error: TextView,
        scroll: ScrollView,
        holder: ScrollView,
        frame: String,
        view: List<*>,
        count: Int,
        state: Ref.ObjectRef<*>,
        anchor: MainActivity.SearchEditText,
    ) : this(
        1,
        activity,
        container,
        session,
        extra,
        callback,
        count,
        error,
        state,
        holder,
        title,
        frame,
        list,
        view,
        anchor,
        scroll,
    )

    /**
     * Because the primary constructor is private, kind is always 0 or 1 and always matches the
     * slot contents. So the else branch only ever sees kind 1 values, and every cast succeeds.
     */
    override fun run() {
        when (kind) {
            0 -> `MainActivity$createPlayerChannelList$6`.showCategoriesLoadError(
                activity,
                container,
                session,
                extra as Ref.BooleanRef,
                callback,
                count,
                error as Exception,
                state,
                holder as Ref.ObjectRef<*>,
                title,
                frame as FrameLayout,
                list as LinearLayout,
                view as View,
                anchor,
                scroll,
            )

            else -> `MainActivity$showFavoriteTeamEditor$2`.showTeamResults(
                list as String,
                callback,
                title,
                activity,
                session,
                extra as String,
                container,
                error as TextView,
                scroll,
                holder as ScrollView,
                frame as String,
                view as List<*>,
                count,
                state,
                anchor as MainActivity.SearchEditText,
            )
        }
    }
}
