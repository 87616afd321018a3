/*
 * Sends a renewal checkout unchanged to the activity's Pix screen for the captured session, with
 * no URL check.
 */
package com.zennoza.player.painel

internal class RenewalPlansDeepCheckoutHandler(
    private val activity: MainActivity,
    private val session: AppSession
) : (RenewalCheckout) -> Unit {
    override operator fun invoke(checkout: RenewalCheckout) =
        activity.showRenewalPix(session, checkout)
}
