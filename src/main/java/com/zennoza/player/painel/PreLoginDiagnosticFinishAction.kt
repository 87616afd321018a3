/*
 * Ends the pre-login diagnostic flow. If an update was pending, it reopens the update dialog
 * first, then always runs the completion callback.
 */
package com.zennoza.player.painel

import com.zennoza.player.PlayerUpdate

internal class PreLoginDiagnosticFinishAction(
    private val returnToUpdate: PlayerUpdate?,
    private val activity: MainActivity,
    private val onFinished: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        returnToUpdate?.let { activity.showUpdateDialog(it) }
        onFinished.invoke()
    }
}
