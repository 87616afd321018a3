/*
 * A callback that does nothing, for diagnostics flows that need a () -> Unit.
 */
package com.zennoza.player.painel

internal object DiagnosticsNoopAction : () -> Unit {
    override fun invoke() = Unit
}
