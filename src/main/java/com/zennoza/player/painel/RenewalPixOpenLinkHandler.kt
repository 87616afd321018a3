/*
 * Shows the Pix screen for a verified renewal checkout, then opens its checkout URL in whichever
 * app handles ACTION_VIEW.
 */
package com.zennoza.player.painel

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

internal class RenewalPixOpenLinkHandler(
    private val activity: MainActivity,
    private val session: AppSession
) : (RenewalCheckout) -> Unit {
    override operator fun invoke(verified: RenewalCheckout) {
        activity.showRenewalPix(session, verified)
        val checkoutUrl = verified.checkoutUrl
        if (checkoutUrl == null) {
            activity.showRenewalError("As instrucoes mudaram. Consulte o pagamento atual.")
        } else {
            // When no app can view the URL, startActivity throws ActivityNotFoundException, which
            // is shown as a renewal error instead of crashing.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)))
            } catch (e: ActivityNotFoundException) {
                activity.showRenewalError("Nao foi encontrado um navegador para abrir o pagamento.")
            }
        }
    }
}
