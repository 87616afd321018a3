/*
 * Holds the arguments for one of three MainActivity calls, openCatalog, onTrailerButtonClick or
 * runLiveFavoriteSync, and makes that call when run. Each constructor fixes kind and spreads its
 * eight arguments over the same shared fields, so most fields mean different things per kind. run
 * reads them back in the matching order and casts them to the types the call needs. Only
 * timestamp, extra and activity keep one type across all kinds.
 */
package com.zennoza.player.painel

import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * Runs one of three deferred catalog actions, chosen by [kind].
 */
class DeferredActionRunnable : Runnable {
    /**
     * Set to 0, 1 or 2 by whichever constructor was used; run treats every value other than 0 and
     * 1 as the live-favorite sync.
     */
    val kind: Int
    val action: Any?
    val activity: MainActivity
    val result: Any?
    val item: Any?
    val timestamp: Long
    val selection: Any?
    val extra: String
    val target: Any?

    constructor(
        action: () -> Unit,
        timestamp: Long,
        activity: MainActivity,
        snapshot: CatalogUiSnapshot,
        home: GroupHome,
        items: List<*>,
        heroView: MainActivity.EditorialHeroView,
        extra: String,
    ) {
        this.kind = 0
        this.action = action
        this.timestamp = timestamp
        this.activity = activity
        // For kind 0 the snapshot, home, items list and hero view go into result, item, selection
        // and target; the kind 0 branch of run reads them back from exactly these fields.
        this.result = snapshot
        this.item = home
        this.selection = items
        this.target = heroView
        this.extra = extra
    }

    constructor(
        button: Button,
        activity: MainActivity,
        session: AppSession,
        item: CatalogItem,
        timestamp: Long,
        ticket: ProfileSelectionTicket,
        extra: String,
        secondButton: Button,
    ) {
        this.kind = 1
        this.action = button
        this.activity = activity
        this.result = session
        this.item = item
        this.timestamp = timestamp
        this.selection = ticket
        this.extra = extra
        // The second button goes into target while the first sits in action, so run passes them to
        // onTrailerButtonClick as its first and last arguments.
        this.target = secondButton
    }

    constructor(
        activity: MainActivity,
        owner: ProfileLibraryReadOwner,
        extra: String,
        timestamp: Long,
        firstRef: Ref.ObjectRef<*>,
        secondRef: Ref.ObjectRef<*>,
        session: AppSession,
        profile: AppProfile,
    ) {
        this.kind = 2
        this.activity = activity
        this.action = owner
        this.extra = extra
        this.timestamp = timestamp
        this.result = firstRef
        this.item = secondRef
        this.selection = session
        this.target = profile
    }

    override fun run() {
        when (kind) {
            0 -> {
                MainActivity.openCatalog(
                    action as () -> Unit,
                    timestamp,
                    activity,
                    result as CatalogUiSnapshot,
                    item as GroupHome,
                    selection as List<*>,
                    target as MainActivity.EditorialHeroView,
                    extra,
                )
            }
            1 -> {
                MainActivity.onTrailerButtonClick(
                    action as Button,
                    activity,
                    result as AppSession,
                    item as CatalogItem,
                    timestamp,
                    selection as ProfileSelectionTicket,
                    extra,
                    target as Button,
                )
            }
            else -> {
                MainActivity.runLiveFavoriteSync(
                    activity,
                    action as ProfileLibraryReadOwner,
                    extra,
                    timestamp,
                    result as Ref.ObjectRef<*>,
                    item as Ref.ObjectRef<*>,
                    selection as AppSession,
                    target as AppProfile,
                )
            }
        }
    }
}
