/*
 * Handles a verified renewal checkout: the Pix screen is always shown first, then the Pix code is
 * copied to the clipboard with a short toast, or, when the checkout has no code, an error asks the
 * user to check the current payment.
 */
package com.zennoza.player.painel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

class RenewalPixCopyCallback(
    private val activity: MainActivity,
    private val session: AppSession,
) : (RenewalCheckout) -> Unit {
    override fun invoke(verified: RenewalCheckout) {
        activity.showRenewalPix(session, verified)
        val pix = verified.pixCode
        if (pix == null) {
            activity.showRenewalError("As instrucoes mudaram. Consulte o pagamento atual.")
        } else {
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("Pix renovacao", pix))
            Toast.makeText(activity, "Codigo Pix copiado.", Toast.LENGTH_SHORT).show()
        }
    }
}
