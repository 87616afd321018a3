/*
 * Finishes pre-login diagnostics: when an update is pending it shows the update dialog again, and
 * it always runs onFinished afterwards.
 */
package com.zennoza.player.painel

import com.zennoza.player.PlayerUpdate

internal class PreLoginDiagnosticsFinishAction(
    private val returnToUpdate: PlayerUpdate?,
    private val activity: MainActivity,
    private val onFinished: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        returnToUpdate?.let(activity::showUpdateDialog)
        onFinished()
    }
}
