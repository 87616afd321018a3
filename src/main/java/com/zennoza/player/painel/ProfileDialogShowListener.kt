/*
 * Captures the profile dialog's inputs and, on show, passes them to
 * MainActivity.onProfileDialogShown, with the captured AlertDialog first and the DialogInterface
 * given by Android last. The profiles ArrayList is kept as the same instance, typed List.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/**
 * Forwards the profile dialog's show event to the activity.
 */
class ProfileDialogShowListener(
    val dialog: AlertDialog,
    val session: AppSession,
    val searchField: MainActivity.SearchEditText,
    val activity: MainActivity,
    val ticket: ProfileSelectionTicket,
    profiles: ArrayList<*>,
    val stateRef: Ref.BooleanRef,
) : DialogInterface.OnShowListener {
    val profiles: List<*> = profiles

    override fun onShow(dialog: DialogInterface) {
        MainActivity.onProfileDialogShown(this.dialog, searchField, activity, ticket, profiles, session, stateRef, dialog)
    }
}
