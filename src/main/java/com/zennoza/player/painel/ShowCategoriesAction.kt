/*
 * Calls the shared category renderer, which must be assigned before this runs.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class ShowCategoriesAction(private val renderCategories: Ref.ObjectRef<(() -> Unit)?>) : () -> Unit {
    override fun invoke() { renderCategories.element!!.invoke() }
}
