/*
 * Runs one of two calls on the same o_2 and r_2 pair: kind 0 calls updateVisibleEpgRow, and any
 * other kind calls applyRowState.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

class PairArgRunnable(
    private val first: Ref.BooleanRef,
    private val second: Ref.ObjectRef<*>,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> MainActivity.updateVisibleEpgRow(first, second)
            else -> `MainActivity$bindVisibleLiveEpgRow$2`.applyRowState(first, second)
        }
    }
}
