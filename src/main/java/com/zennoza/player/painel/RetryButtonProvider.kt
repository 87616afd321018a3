/*
 * Builds the retry button. A click, routed through ActionClickListener with code 2, reopens the
 * recorded channels screen and ignores which view was clicked.
 */
package com.zennoza.player.painel

import android.view.View

internal class RetryButtonProvider(
    private val activity: MainActivity,
    private val session: AppSession,
) : () -> View {
    override fun invoke(): View =
        activity.actionButton("Tentar novamente", true).apply {
            setOnClickListener(ActionClickListener(session, activity, 2))
        }

    companion object {
        fun onClick(
            activity: MainActivity,
            session: AppSession,
            view: View,
        ) = activity.openRecordedChannels(session)
    }
}
