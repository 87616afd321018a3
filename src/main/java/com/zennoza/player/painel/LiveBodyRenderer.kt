/*
 * Rebuilds the live navigation body inside bodyHost and can keep keyboard focus across the
 * rebuild. When asked, it records an identity for the focused control if that control lies in
 * bodyHost. It then swaps in a new body and posts a lookup that refocuses the matching control. It
 * returns the post call's result, or null when no focus was recorded.
 */
package com.zennoza.player.painel

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

internal class LiveBodyRenderer(
    private val activity: MainActivity,
    private val bodyHost: FrameLayout,
    private val session: AppSession,
    private val home: GroupHome,
) : (Boolean) -> Boolean? {
    override fun invoke(preserveFocus: Boolean): Boolean? {
        val focusedIdentity = preserveFocus
            .takeIf { it }
            ?.let { activity.currentFocus }
            ?.takeIf { activity.containsView(bodyHost, it) }
            ?.let { activity.focusedControlIdentity(activity.currentFocus) }
        bodyHost.removeAllViews()
        bodyHost.addView(
            activity.createLiveNavigationBody(session, home),
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
        )
        return focusedIdentity
            ?.let { identity -> bodyHost.post { restoreFocus(bodyHost, activity, home, identity) } }
    }

    companion object {
        fun restoreFocus(
            bodyHost: FrameLayout,
            activity: MainActivity,
            home: GroupHome,
            identity: String,
        ) {
            // By the time the posted lookup runs, the host may be detached or the user may have
            // left live mode or switched group, so it does nothing.
            if (!bodyHost.isAttachedToWindow || !activity.liveMode || activity.currentHome?.groupId != home.groupId) {
                return
            }
            activity.findFocusableControl(bodyHost, identity)?.requestFocus()
        }
    }
}
