/*
 * Shows the Pix screen for a verified renewal checkout, then copies its checkout URL to the
 * clipboard and confirms with a short toast.
 */
package com.zennoza.player.painel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class RenewalPixCopyLinkHandler(
    private val activity: MainActivity,
    private val session: AppSession
) : (RenewalCheckout) -> Unit {
    override operator fun invoke(verified: RenewalCheckout) {
        // The Pix screen is shown even when the URL is null, so the error message appears on top
        // of it.
        activity.showRenewalPix(session, verified)
        val checkoutUrl = verified.checkoutUrl
        if (checkoutUrl == null) {
            activity.showRenewalError("As instrucoes mudaram. Consulte o pagamento atual.")
        } else {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Link de pagamento", checkoutUrl))
            Toast.makeText(activity, "Link de pagamento copiado.", Toast.LENGTH_SHORT).show()
        }
    }
}
