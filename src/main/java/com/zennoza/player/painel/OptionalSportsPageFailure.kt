/*
 * Decides whether a page failure is optional and, if it is, keeps that exception in the shared
 * reference.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

/** Remembers [optionalFailure] when a page failure is only an optional sports page failure. */
internal class OptionalSportsPageFailure(
    private val optionalFailure: Ref.ObjectRef<Exception?>
) : (Exception) -> Boolean {
    override fun invoke(failure: Exception): Boolean {
        val optional = optionalSportsPageFailure(failure)
        // Only optional failures are recorded, and a later optional failure replaces an earlier
        // one.
        if (optional) optionalFailure.element = failure
        return optional
    }
}
