/*
 * When the dialog is shown, calls handleFavoriteSportsChoice with the captured callback, items,
 * button, activity and mode plus the dialog itself.
 */
package com.zennoza.player.painel

import android.content.DialogInterface
import android.widget.Button
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class ListDialogShowListener(
    @JvmField val callback: Ref.ObjectRef<*>,
    items: ArrayList<*>,
    @JvmField val button: Button,
    @JvmField val activity: MainActivity,
    @JvmField val mode: Int,
) : DialogInterface.OnShowListener {
    /**
     * Keeps the given ArrayList instance itself, typed here as a read-only List; nothing is
     * copied.
     */
    @JvmField
    val items: List<*> = items

    override fun onShow(di: DialogInterface) {
        MainActivity.handleFavoriteSportsChoice(callback, items, button, activity, mode, di)
    }
}
