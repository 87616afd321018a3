/*
 * Reloads the stored session and shows home with it; does nothing when no session is stored.
 */
package com.zennoza.player.painel

class ShowHomeFromStoredSession(
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        activity.sessionStore.load()?.let(activity::showHome)
    }
}
