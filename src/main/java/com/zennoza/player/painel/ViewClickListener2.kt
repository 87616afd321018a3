/*
 * Click listener for five actions: opening a renewal plan, submitting the login dialog, choosing a
 * series season, opening a profile's favorite teams and handling a settings row. Four untyped
 * fields, selection, callback, viewModel and third, carry each action's inputs in a different
 * arrangement, with the clicked view added last. Kinds 1, 2 and 4 have their own constructors;
 * kinds 0 and 3 are built only through the constructor that takes kind.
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
     * Kind 0 shows the checkout's Pix in place of the dialog; 1 closes the dialog and runs its
     * action; 3 opens the profile's favorite teams; any other kind is a settings-row click, which turns its switch.
     */
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                selection as CommercialUiSelection
                (callback as AlertDialog).dismiss()
                activity.showRenewalPix(viewModel as AppSession, third as RenewalCheckout)
            }
            1 -> {
                selection as EditText
                viewModel as EditText
                (callback as AlertDialog).dismiss()
                (third as () -> Unit)()
            }
            2 -> MainActivity.onSeasonClicked(
                activity, selection as SeriesSeason, viewModel as AppSession,
                callback as CatalogItem, third as SeriesDetails, view,
            )
            3 -> {
                callback as Ref.ObjectRef<*>
                activity.editFavoriteTeams(viewModel as AppSession, selection as ProfileSelectionTicket, third as AppProfile)
            }
            else -> {
                viewModel as TextView
                third as LinearLayout
                (selection as Ref.BooleanRef).element = !selection.element
                (callback as Switch).isChecked = selection.element
            }
        }
    }
}
