/*
 * Shows home for the session only while this selection is still the activity's active commercial
 * selection; otherwise it does nothing.
 */
package com.zennoza.player.painel

internal class VerifyAccountSelectionAction(
    private val activity: MainActivity,
    private val selection: CommercialUiSelection,
    private val session: AppSession
) : () -> Unit {
    override operator fun invoke() {
        activity.takeIf { it.activeCommercialSelection(selection) }
            ?.showHome(session)
    }
}
