/*
 * Holds the inputs for one of six deferred MainActivity dialog actions: deleting a channel
 * recording, confirming deletion of a credential profile, reloading recorded channels, submitting
 * a profile password, opening a channel recording, and checking a renewal plan. Only activity and
 * session keep a fixed type; the other five fields are untyped and each constructor fills them in
 * its own order before run casts them back. Every constructor sets kind to a fixed value from 0 to
 * 5, one per action.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Runs one of several deferred dialog actions, chosen by [kind].
 */
class DialogActionRunnable : Runnable {

    /**
     * Fixed by the constructor; run sends 5, and any value outside 0 to 4, to
     * invokeChecksRenewalPlan.
     */
    val kind: Int
    val session: AppSession
    /**
     * Holds a CommercialUiSelection for most kinds, but the RecordedProgramsSelection for kind 4
     * and the ProfileSelectionTicket for kind 3.
     */
    val selection: Any?
    val primary: Any?
    val secondary: Any?
    val detail: Any?
    val activity: MainActivity
    /**
     * The last value each action takes: the dialog, a String, the CatalogItem, the GroupHome or
     * the Ref.BooleanRef, depending on kind; kind 2 stores it untyped.
     */
    val payload: Any?

    constructor(
        session: AppSession,
        selection: CommercialUiSelection,
        header: String,
        offer: RenewalOffer,
        value: String,
        activity: MainActivity,
        dialog: AlertDialog,
    ) {
        this.kind = 5
        this.session = session
        this.selection = selection
        this.primary = header
        this.secondary = offer
        this.detail = value
        this.activity = activity
        this.payload = dialog
    }

    constructor(
        activity: MainActivity,
        session: AppSession,
        profile: AppProfile,
        profiles: List<*>,
        syncSelection: ManualCatalogSyncSelection,
        selection: CommercialUiSelection,
        value: String,
    ) {
        this.kind = 1
        this.activity = activity
        this.session = session
        this.primary = profile
        this.secondary = profiles
        this.detail = syncSelection
        this.selection = selection
        this.payload = value
    }

    constructor(
        activity: MainActivity,
        client: CatalogApiClient,
        session: AppSession,
        snapshot: CatalogUiSnapshot,
        selection: RecordedProgramsSelection,
        dialog: AlertDialog,
        item: CatalogItem,
    ) {
        this.kind = 4
        this.activity = activity
        this.primary = client
        this.session = session
        this.secondary = snapshot
        this.selection = selection
        this.detail = dialog
        this.payload = item
    }

    constructor(
        activity: MainActivity,
        selection: CommercialUiSelection,
        client: CatalogApiClient,
        session: AppSession,
        snapshot: CatalogUiSnapshot,
        channelsSelection: RecordedChannelsSelection,
        home: GroupHome,
    ) {
        // Kinds 0 and 2 put the same client, snapshot and RecordedChannelsSelection in primary,
        // secondary and detail and differ only in payload: a GroupHome for deletion, an untyped
        // value for reloading.
        this.kind = 0
        this.activity = activity
        this.selection = selection
        this.primary = client
        this.session = session
        this.secondary = snapshot
        this.detail = channelsSelection
        this.payload = home
    }

    constructor(
        activity: MainActivity,
        ticket: ProfileSelectionTicket,
        dialog: AlertDialog,
        profiles: List<*>,
        profile: AppProfile,
        stateRef: Ref.BooleanRef,
        session: AppSession,
    ) {
        // run forwards kind 3's values in the order ticket, dialog, profiles, profile, Ref.BooleanRef,
        // session, the same order this constructor takes them.
        this.kind = 3
        this.activity = activity
        this.selection = ticket
        this.primary = dialog
        this.secondary = profiles
        this.detail = profile
        this.payload = stateRef
        this.session = session
    }

    constructor(
        activity: MainActivity,
        payload: Any?,
        session: AppSession,
        selection: CommercialUiSelection,
        client: CatalogApiClient,
        snapshot: CatalogUiSnapshot,
        channelsSelection: RecordedChannelsSelection,
    ) {
        this.kind = 2
        this.activity = activity
        // Kind 2 is the only one whose payload reaches its call without a cast, so
        // reloadRecordedChannels receives it as given, null included.
        this.payload = payload
        this.session = session
        this.selection = selection
        this.primary = client
        this.secondary = snapshot
        this.detail = channelsSelection
    }

    /**
     * Each cast here must match what the constructor stored; a mismatch surfaces as
     * ClassCastException only when the task runs, and a null in a cast field fails the cast to its
     * non-null type.
     */
    override fun run() {
        when (kind) {
            0 -> MainActivity.invokeDeleteChannelRecording(
                activity,
                selection as CommercialUiSelection,
                primary as CatalogApiClient,
                session,
                secondary as CatalogUiSnapshot,
                detail as RecordedChannelsSelection,
                payload as GroupHome,
            )
            1 -> MainActivity.confirmDeleteCredentialProfile(
                activity,
                session,
                primary as AppProfile,
                secondary as List<*>,
                detail as ManualCatalogSyncSelection,
                selection as CommercialUiSelection,
                payload as String,
            )
            2 -> MainActivity.reloadRecordedChannels(
                activity,
                payload,
                session,
                selection as CommercialUiSelection,
                primary as CatalogApiClient,
                secondary as CatalogUiSnapshot,
                detail as RecordedChannelsSelection,
            )
            3 -> MainActivity.invokeProfilePasswordSubmit(
                activity,
                selection as ProfileSelectionTicket,
                primary as AlertDialog,
                secondary as List<*>,
                detail as AppProfile,
                payload as Ref.BooleanRef,
                session,
            )
            4 -> MainActivity.openChannelRecordingsItem(
                activity,
                primary as CatalogApiClient,
                session,
                secondary as CatalogUiSnapshot,
                selection as RecordedProgramsSelection,
                detail as AlertDialog,
                payload as CatalogItem,
            )
            else -> MainActivity.invokeChecksRenewalPlan(
                session,
                selection as CommercialUiSelection,
                primary as String,
                secondary as RenewalOffer,
                detail as String,
                activity,
                payload as AlertDialog,
            )
        }
    }
}
