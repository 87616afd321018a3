/*
 * Opens the activity's PIN creation screen, titled to ask for a new PIN.
 */
package com.zennoza.player.painel

internal class SettingsPinCreationAction(
    private val activity: MainActivity
) : () -> Unit {
    override operator fun invoke() =
        activity.showPinCreation("Defina o novo PIN")
}
