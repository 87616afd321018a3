/*
 * A shared, argument-free callback whose invocation has no effect at all.
 */
package com.zennoza.player.painel

internal object PreLoginDiagnosticSubmissionConfirmAction : () -> Unit { override fun invoke() = Unit }
