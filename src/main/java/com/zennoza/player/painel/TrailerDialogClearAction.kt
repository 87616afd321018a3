/*
 * Drops the activity's reference to its active trailer dialog by setting it to null.
 */
package com.zennoza.player.painel

internal class TrailerDialogClearAction(
    private val activity: MainActivity
) : () -> Unit {
    override operator fun invoke() {
        activity.activeTrailerDialog = null
    }
}
