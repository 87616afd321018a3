/*
 * Progress callback taking sent and total counts that ignores both.
 */
package com.zennoza.player.painel

private object AutomaticSendNoOp : (Int, Int) -> Unit {
    override fun invoke(sent: Int, total: Int) = Unit
}
