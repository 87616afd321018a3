/*
 * Click listener for five actions: opening a renewal plan, submitting the login dialog, choosing a
 * series season, opening the live channel picker and handling a settings row. Four untyped fields,
 * selection, callback, viewModel and third, carry each action's inputs in a different arrangement,
 * with the clicked view added last. Kinds 1, 2 and 4 have their own constructors; kinds 0 and 3
 * are built only through the constructor that takes kind.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Handles a view click with one of several actions, chosen by [kind].
 */
class ViewClickListener2 : View.OnClickListener {

    val kind: Int
    val activity: MainActivity
    val selection: Any?
    val callback: Any?
    val viewModel: Any?
    val third: Any?

    constructor(
        dialog: AlertDialog,
        firstInput: EditText,
        secondInput: EditText,
        activity: MainActivity,
        action: () -> Unit,
    ) {
        // For kind 1 the dialog goes into callback and the second input into viewModel, so
        // submitLoginDialog gets both inputs before the activity and the dialog.
        this.kind = 1
        this.selection = firstInput
        this.viewModel = secondInput
        this.activity = activity
        this.callback = dialog
        this.third = action
    }

    constructor(
        activity: MainActivity,
        season: SeriesSeason,
        session: AppSession,
        item: CatalogItem,
        details: SeriesDetails,
    ) {
        this.kind = 2
        this.activity = activity
        this.selection = season
        this.viewModel = session
        this.callback = item
        this.third = details
    }

    constructor(
        activity: MainActivity,
        selection: Any?,
        callback: Any?,
        session: AppSession,
        third: Any?,
        kind: Int,
    ) {
        // Stores the AppSession in viewModel, which is where kinds 0 and 3 read it; kind 0 also
        // needs a CommercialUiSelection, an AlertDialog and a RenewalCheckout, kind 3 a
        // ProfileSelectionTicket, a Ref.ObjectRef and an AppProfile.
        this.kind = kind
        this.activity = activity
        this.selection = selection
        this.callback = callback
        this.viewModel = session
        this.third = third
    }

    constructor(
        stateRef: Ref.BooleanRef,
        activity: MainActivity,
        toggle: Switch,
        label: TextView,
        container: LinearLayout,
    ) {
        this.kind = 4
        this.selection = stateRef
        this.activity = activity
        this.callback = toggle
        this.viewModel = label
        this.third = container
    }

    /**
     * Any kind other than 0 to 3 is handled as a settings-row click.
     */
    override fun onClick(view: View) {
        when (kind) {
            0 -> MainActivity.openRenewalsPlan(
                activity, selection as CommercialUiSelection, callback as AlertDialog,
                viewModel as AppSession, third as RenewalCheckout, view,
            )
            1 -> MainActivity.submitLoginDialog(
                selection as EditText, viewModel as EditText, activity,
                callback as AlertDialog, third as () -> Unit, view,
            )
            2 -> MainActivity.onSeasonClicked(
                activity, selection as SeriesSeason, viewModel as AppSession,
                callback as CatalogItem, third as SeriesDetails, view,
            )
            3 -> MainActivity.openLiveChannelPicker(
                activity, selection as ProfileSelectionTicket, callback as Ref.ObjectRef<*>,
                viewModel as AppSession, third as AppProfile, view,
            )
            else -> MainActivity.onSettingsRowClick(
                selection as Ref.BooleanRef, activity, callback as Switch,
                viewModel as TextView, third as LinearLayout, view,
            )
        }
    }
}
