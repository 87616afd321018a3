/*
 * Error callback that stores the exception it receives into the shared reference; each call
 * overwrites the previous one.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

private class CatalogApiClientSearchSummary1(private val failed: Ref.ObjectRef<Exception?>) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        failed.element = it
    }
}
