/*
 * A shared callback with no arguments that does nothing when invoked.
 */
package com.zennoza.player.painel

internal object DiagnosticSubmissionConfirmAction : () -> Unit { override fun invoke() = Unit }
