/*
 * Runs one single-argument call chosen by kind, casting the stored target to that call's parameter
 * type. Callers must pair each kind from 0 to 8 with the matching target type; any other kind
 * focuses an AlertDialog through YouTubeTrailerDialog.focusDialog.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import android.view.View
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class SingleArgRunnable(
    private val target: Any,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> MainActivity.dispatchPreImeBack(target as MainActivity.SearchEditText)
            1 -> `MainActivity$createPlayerEpisodeList$1$2`.resetScroll(target as ScrollView)
            2 -> P2Runtime.completeBillingAttempt(target as P2Runtime.BillingAttempt)
            3 -> HeroTrailerView.playTrailer(target as HeroTrailerView)
            4 -> LatestCatalogSearch.runSearch(target as LatestCatalogSearch)
            5 -> MainActivity.releaseHolder(target as Ref.ObjectRef<*>)
            6 -> MainActivity.applyPendingList(target as List<*>)
            7 -> ProfileChooserView.focusView(target as View)
            8 -> TvBusRestartActivity.restartApp(target as TvBusRestartActivity)
            else -> YouTubeTrailerDialog.focusDialog(target as AlertDialog)
        }
    }
}
