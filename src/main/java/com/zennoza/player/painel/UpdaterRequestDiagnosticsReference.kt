/*
 * Adapts the activity's requestUpdateDiagnostics into a function that takes the callback to run
 * when diagnostics finish.
 */
package com.zennoza.player.painel

internal class UpdaterRequestDiagnosticsReference(
    private val receiver: MainActivity
) : (() -> Unit) -> Unit {
    override fun invoke(onFinished: () -> Unit) =
        receiver.requestUpdateDiagnostics(onFinished)
}
