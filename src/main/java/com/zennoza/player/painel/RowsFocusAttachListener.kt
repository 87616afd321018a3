/*
 * Ties a global focus listener to a view's attached lifetime. Attaching registers the listener on
 * the view's tree observer and saves that observer in the shared reference.
 */
package com.zennoza.player.painel

import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class RowsFocusAttachListener(
    private val rowsFocusObserver: Ref.ObjectRef<ViewTreeObserver?>,
    private val rowsFocusListener: ViewTreeObserver.OnGlobalFocusChangeListener,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        view.viewTreeObserver.apply {
            addOnGlobalFocusChangeListener(rowsFocusListener)
            rowsFocusObserver.element = this
        }
    }

    /**
     * Removes the listener from the saved observer, not the view's current one, and skips it once
     * dead, because a dead observer throws.
     */
    override fun onViewDetachedFromWindow(view: View) {
        (rowsFocusObserver.element as? ViewTreeObserver)
            ?.takeIf { it.isAlive }
            ?.removeOnGlobalFocusChangeListener(rowsFocusListener)
        rowsFocusObserver.element = null
    }
}
