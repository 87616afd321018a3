/*
 * Forwards a click to one of three MainActivity renewal handlers, always passing the five captured
 * values followed by the clicked view.
 */
package com.zennoza.player.painel

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Renewal action listener; [mode] selects which handler receives the click.
 */
class SelectionClickListener(
    @JvmField val activity: MainActivity,
    @JvmField val selection: CommercialUiSelection,
    @JvmField val holder: Ref.ObjectRef<*>,
    @JvmField val session: AppSession,
    @JvmField val checkout: RenewalCheckout,
    @JvmField val mode: Int,
) : View.OnClickListener {
    /**
     * Mode 0 calls renewalCheckoutClick and mode 1 calls renewalPixClick. Every other mode, not
     * only 2, goes to invokeRenewalPixClick.
     */
    override fun onClick(view: View) = when (mode) {
        0 -> MainActivity.renewalCheckoutClick(activity, selection, holder, session, checkout, view)
        1 -> MainActivity.renewalPixClick(activity, selection, holder, session, checkout, view)
        else -> MainActivity.invokeRenewalPixClick(activity, selection, holder, session, checkout, view)
    }
}
