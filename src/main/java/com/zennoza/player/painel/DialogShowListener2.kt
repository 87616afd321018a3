/*
 * Forwards a dialog's show event to one of two MainActivity handlers, casting target to a
 * LinearLayout for kind 0 and to Ref.ObjectRef for every other kind.
 */
package com.zennoza.player.painel

import android.content.DialogInterface
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class DialogShowListener2(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        when (kind) {
            0 -> MainActivity.onRenewalPlansDismissed(target as LinearLayout, di)
            else -> MainActivity.showRenewalPix2(target as Ref.ObjectRef<*>, di)
        }
    }
}
