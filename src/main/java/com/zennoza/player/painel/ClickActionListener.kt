/*
 * Click listener for two unrelated rows: the create-profile prompt in the profile dialog (kind 0)
 * and a sports fixture row (kind 1). Each constructor fixes kind and stores its inputs in the
 * shared fields ticket, target, input and extra, whose types differ by kind, while activity,
 * session and stateRef keep one type; onClick casts them back and appends the clicked view.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * Handles a profile-prompt or fixture-row click, chosen by [kind].
 */
class ClickActionListener : View.OnClickListener {

    /**
     * Only 0 and 1 are ever set; any value other than 0 is handled as a fixture-row click.
     */
    val kind: Int
    val activity: MainActivity
    val ticket: Any?
    val target: Any?
    val input: Any?
    val extra: Any?
    val session: AppSession
    val stateRef: Ref.BooleanRef

    constructor(
        dialog: AlertDialog,
        session: AppSession,
        searchField: MainActivity.SearchEditText,
        activity: MainActivity,
        ticket: ProfileSelectionTicket,
        profiles: List<*>,
        stateRef: Ref.BooleanRef,
    ) {
        this.kind = 0
        this.activity = activity
        this.ticket = ticket
        this.target = dialog
        this.input = searchField
        this.extra = profiles
        this.session = session
        this.stateRef = stateRef
    }

    constructor(
        stateRef: Ref.BooleanRef,
        activity: MainActivity,
        key: String,
        fixture: SportsFixture,
        label: String,
        session: AppSession,
        button: Button,
    ) {
        this.kind = 1
        this.stateRef = stateRef
        this.activity = activity
        this.ticket = key
        // For kind 1 ticket carries the key string, target the fixture and extra the button,
        // matching the order in which fixtureRowClick reads them.
        this.target = fixture
        this.input = label
        this.session = session
        this.extra = button
    }

    override fun onClick(view: View) {
        when (kind) {
            0 -> MainActivity.invokePromptCreateProfileClick(
                activity, ticket as ProfileSelectionTicket, target as AlertDialog,
                input as MainActivity.SearchEditText, extra as List<*>, session, stateRef, view,
            )
            else -> MainActivity.fixtureRowClick(
                stateRef, activity, ticket as String, target as SportsFixture,
                input as String, session, extra as Button, view,
            )
        }
    }
}
