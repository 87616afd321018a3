/*
 * The click of the live view's action buttons, by the code their providers give: 0 the favorites
 * switch (LiveFavoritesButtonProvider), 1 "Carregar mais canais" (LoadMoreButtonProvider), any
 * other the retry of the recorded channels (RetryButtonProvider).
 */
package com.zennoza.player.painel

import android.view.View

internal class ActionClickListener(
    private val session: AppSession,
    private val activity: MainActivity,
    private val code: Int,
) : View.OnClickListener {
    override fun onClick(view: View) = when (code) {
        0 -> LiveFavoritesButtonProvider.onClick(activity, session, view)
        1 -> LoadMoreButtonProvider.onClick(activity, session, view)
        else -> RetryButtonProvider.onClick(activity, session, view)
    }
}
