/*
 * A callback that does nothing, for the pre-login diagnostics flow.
 */
package com.zennoza.player.painel

internal object PreLoginDiagnosticsNoopAction : () -> Unit {
    override fun invoke() = Unit
}
