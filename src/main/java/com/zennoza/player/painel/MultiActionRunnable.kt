/*
 * Bundles one of nine deferred MainActivity calls covering renewal checkout and confirmation,
 * profile library reads, manual catalog sync, the live player back action, commercial selection
 * and revealing a focused view. Six untyped fields are shared by every kind, and each constructor
 * places its arguments into them in its own arrangement; run casts them back for the kind chosen.
 * Five constructors fix the kind, while two take it as a parameter and are the only way to build
 * kinds 0, 1, 5 and 8.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * Runs one of several deferred dialog and profile actions, chosen by [kind].
 */
class MultiActionRunnable : Runnable {

    /**
     * Values 0 to 7 select a named branch; every other value, including 8, runs
     * finishProfileLibraryRead.
     */
    val kind: Int
    /**
     * Despite its name this field holds different things per kind: the FrameLayout for kind 3, a
     * Ref.ObjectRef for kind 5, and the AppSession elsewhere.
     */
    val session: Any?
    val host: Any?
    val selection: Any?
    val ticket: Any?
    val dialog: Any?
    val extra: Any?

    constructor(
        frame: FrameLayout,
        activity: MainActivity,
        buttonRef: Ref.ObjectRef<*>,
        anchor: View,
        focusView: View,
        button: Button,
    ) {
        // Kind 3 reuses session for the frame and dialog for the focus view; invokeLivePlayerBack
        // receives them as its first and fifth arguments.
        this.kind = 3
        this.session = frame
        this.host = activity
        this.selection = buttonRef
        this.ticket = anchor
        this.dialog = focusView
        this.extra = button
    }

    constructor(
        session: AppSession,
        selection: CommercialUiSelection,
        code: String,
        label: String,
        activity: MainActivity,
        dialog: AlertDialog,
    ) {
        this.kind = 4
        this.session = session
        this.selection = selection
        // For kind 4 the code string sits in ticket and the label in extra, and run passes ticket
        // before extra to confirmRenewal.
        this.ticket = code
        this.extra = label
        this.host = activity
        this.dialog = dialog
    }

    constructor(
        session: AppSession,
        activity: MainActivity,
        syncSelection: ManualCatalogSyncSelection,
        selection: CommercialUiSelection,
        profile: AppProfile,
        label: String,
    ) {
        this.kind = 6
        this.session = session
        this.host = activity
        this.ticket = syncSelection
        this.selection = selection
        this.dialog = profile
        this.extra = label
    }

    constructor(
        activity: MainActivity,
        session: AppSession,
        selection: Any?,
        ticket: ProfileLibraryReadTicket,
        dialog: Any?,
        extra: Any?,
        kind: Int,
    ) {
        // Only kinds 1 and 8 read ticket as a ProfileLibraryReadTicket, so this constructor fits
        // those two; kind 1 then needs selection to be a List, dialog a CatalogUiSnapshot and
        // extra a LinkedHashSet, while kind 8 needs an AppProfile, a String and a
        // ProfileLibraryReadOwner there.
        this.kind = kind
        this.host = activity
        this.session = session
        this.selection = selection
        this.ticket = ticket
        this.dialog = dialog
        this.extra = extra
    }

    constructor(
        activity: MainActivity,
        selection: CommercialUiSelection,
        profile: AppProfile,
        syncSelection: ManualCatalogSyncSelection,
        profiles: List<*>,
        session: AppSession,
    ) {
        this.kind = 2
        this.host = activity
        this.selection = selection
        this.ticket = profile
        this.dialog = syncSelection
        this.extra = profiles
        this.session = session
    }

    constructor(
        activity: MainActivity,
        ref: Ref.ObjectRef<*>,
        session: AppSession,
        code: String,
        label: String,
        selection: CommercialUiSelection,
    ) {
        this.kind = 7
        this.host = activity
        this.ticket = ref
        this.session = session
        this.dialog = code
        this.extra = label
        this.selection = selection
    }

    constructor(
        session: Any?,
        selection: Any?,
        ticket: Any?,
        host: Any?,
        callback: KeyEvent.Callback,
        extra: Any?,
        kind: Int,
    ) {
        // Kinds 0 and 5 read dialog as an AlertDialog and a View, both KeyEvent.Callback types
        // that this constructor's callback parameter admits; kind 5 also needs session, selection,
        // ticket, host and extra to be Ref.ObjectRef, Ref.LongRef, Ref.ObjectRef, Ref.BooleanRef and a Rect.
        this.kind = kind
        this.session = session
        this.selection = selection
        this.ticket = ticket
        this.host = host
        this.dialog = callback
        this.extra = extra
    }

    /**
     * No branch checks for null; a kind built with the wrong values throws ClassCastException when
     * the task runs, not when it is constructed.
     */
    override fun run() {
        when (kind) {
            0 -> MainActivity.submitRenewalCheckout(
                session as AppSession,
                selection as CommercialUiSelection,
                ticket as RenewalCheckout,
                host as MainActivity,
                dialog as AlertDialog,
                extra as (Any?) -> Unit,
            )
            1 -> MainActivity.applyProfileLibraryRead(
                host as MainActivity,
                session as AppSession,
                selection as List<*>,
                ticket as ProfileLibraryReadTicket,
                dialog as CatalogUiSnapshot,
                extra as LinkedHashSet<*>,
            )
            2 -> MainActivity.syncManualCatalog(
                host as MainActivity,
                selection as CommercialUiSelection,
                ticket as AppProfile,
                dialog as ManualCatalogSyncSelection,
                extra as List<*>,
                session as AppSession,
            )
            3 -> MainActivity.invokeLivePlayerBack(
                session as FrameLayout,
                host as MainActivity,
                selection as Ref.ObjectRef<*>,
                ticket as View,
                dialog as View,
                extra as Button,
            )
            4 -> MainActivity.confirmRenewal(
                session as AppSession,
                selection as CommercialUiSelection,
                ticket as String,
                extra as String,
                host as MainActivity,
                dialog as AlertDialog,
            )
            5 -> MainActivity.revealFocusedView(
                session as Ref.ObjectRef<*>,
                selection as Ref.LongRef,
                ticket as Ref.ObjectRef<*>,
                host as Ref.BooleanRef,
                dialog as View,
                extra as Rect,
            )
            6 -> MainActivity.startManualCatalogSync(
                session as AppSession,
                host as MainActivity,
                ticket as ManualCatalogSyncSelection,
                selection as CommercialUiSelection,
                dialog as AppProfile,
                extra as String,
            )
            7 -> MainActivity.applyCommercialSelection(
                host as MainActivity,
                ticket as Ref.ObjectRef<*>,
                session as AppSession,
                dialog as String,
                extra as String,
                selection as CommercialUiSelection,
            )
            else -> MainActivity.finishProfileLibraryRead(
                host as MainActivity,
                session as AppSession,
                selection as AppProfile,
                ticket as ProfileLibraryReadTicket,
                dialog as String,
                extra as ProfileLibraryReadOwner,
            )
        }
    }
}
