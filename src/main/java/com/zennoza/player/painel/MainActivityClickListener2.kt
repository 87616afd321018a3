/*
 * Routes a click to one of nine handlers chosen by kind, casting host, subject and detail to
 * whatever that handler expects and adding the clicked view. host is a MainActivity for kinds 0 to
 * 7 except 5, where it is an Ref.ObjectRef. In the else branch it is an AppProfile, which is why the field
 * is typed Any.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Click listener with three untyped slots; [kind] selects the handler and how the slots are cast.
 */
class MainActivityClickListener2(
    @JvmField val host: Any,
    @JvmField val kind: Int,
    @JvmField val subject: Any,
    @JvmField val detail: Any,
) : View.OnClickListener {
    /**
     * Reorders its arguments into the primary constructor. host must be a MainActivity here, so
     * kind 5 and the else branch need the primary form.
     */
    constructor(
        host: MainActivity,
        subject: Any,
        detail: Any,
        kind: Int,
    ) : this(
        host,
        kind,
        subject,
        detail,
    )

    /**
     * Fixes kind 7, whose handler receives detail before subject.
     */
    constructor(
        host: MainActivity,
        detail: String,
        subject: AppSession,
    ) : this(
        host,
        7,
        subject,
        detail,
    )

    override fun onClick(view: View) {
        when (kind) {
            0 -> MainActivity.openLiveChannelGroup(host as MainActivity, subject as AppSession, detail as MainActivity.LiveChannelGroup, view)
            1 -> MainActivity.handleLoginClick(subject as MainActivity.SearchEditText, detail as TextView, host as MainActivity, view)
            2 -> MainActivity.showChannelPickerFavoriteClick(subject as MainActivity.ChannelPickerFavorite, detail as List<*>, host as MainActivity, view)
            3 -> MainActivity.BrowseGridAdapter.onLoadMoreClick(host as MainActivity, subject as Button, detail as MainActivity.BrowseGridAdapter, view)
            4 -> MainActivity.handleSearchHomeClick(host as MainActivity, subject as AppSession, detail as GroupHome, view)
            // Kind 5 is the only numbered branch with no activity: host, subject and detail become
            // an Ref.ObjectRef, a Function1 and a List.
            5 -> MainActivity.handleListOptionClick(host as Ref.ObjectRef<*>, subject as (Any?) -> Unit, detail as List<*>, view)
            6 -> MainActivity.runContinueWatchingEntry(host as MainActivity, subject as AppSession, detail as ContinueWatchingEntry, view)
            7 -> MainActivity.createSportSelectorClick(host as MainActivity, detail as String, subject as AppSession, view)
            else -> ProfileChooserView.showDialog(host as AppProfile, subject as () -> Unit, detail as (Any?) -> Unit, view)
        }
    }
}
