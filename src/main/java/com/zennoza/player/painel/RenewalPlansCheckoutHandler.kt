/*
 * Passes a renewal checkout straight to the activity's Pix screen for the captured session,
 * without checking its URL.
 */
package com.zennoza.player.painel

internal class RenewalPlansCheckoutHandler(
    private val activity: MainActivity,
    private val session: AppSession
) : (RenewalCheckout) -> Unit {
    override operator fun invoke(checkout: RenewalCheckout) =
        activity.showRenewalPix(session, checkout)
}
