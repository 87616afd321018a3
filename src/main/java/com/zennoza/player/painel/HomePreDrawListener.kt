/*
 * Restores a saved home presentation state once, just before the home root's next draw. It removes
 * itself first, then restores only while the root, the activity and the presentation scope are all
 * still current.
 */
package com.zennoza.player.painel

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.zennoza.player.painel.HomePresentationStateKt.canPreserveHomePresentation
import com.zennoza.player.painel.HomePresentationStateKt.restoreHomePresentation

class HomePreDrawListener(
    private val root: LinearLayout,
    private val activity: MainActivity,
    private val saved: HomePresentationState,
    private val session: AppSession
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        if (root.viewTreeObserver.isAlive) {
            root.viewTreeObserver.removeOnPreDrawListener(this)
        }
        if (
            root.isAttachedToWindow &&
            activity.focusObserverRoot === root &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            canPreserveHomePresentation(
                saved.scope,
                activity.currentHomePresentationScope(session)
            )
        ) {
            restoreHomePresentation(
                root,
                saved,
                !activity.homePresentationInteractionBusy(root)
            )
        }
        // Clears the pending state only if it is still this one, leaving any newer pending state
        // in place.
        if (activity.pendingHomePresentationState === saved) {
            activity.pendingHomePresentationState = null
        }
        // Returning true lets the frame draw.
        return true
    }
}
